// Stands in for the OkHttp fork's HttpUrl (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't be
// had), over stock OkHttp's HttpUrl. Called members only.
package com.heytap.nearx.okhttp3

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class HttpUrl internal constructor(internal val delegate: okhttp3.HttpUrl) {

    fun host(): String = delegate.host

    fun encodedPath(): String = delegate.encodedPath

    override fun toString(): String = delegate.toString()

    companion object {
        /** Null when [url] is not a well-formed http or https URL. */
        @JvmStatic
        fun parse(url: String): HttpUrl? = url.toHttpUrlOrNull()?.let { HttpUrl(it) }
    }
}
