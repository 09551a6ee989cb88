// Stands in for the OkHttp fork's Headers (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't be
// had), over stock OkHttp's Headers. Called members only.
package com.heytap.nearx.okhttp3

import okhttp3.Headers.Companion.toHeaders

class Headers internal constructor(internal val delegate: okhttp3.Headers) {

    /** The last value of [name], case-insensitive, or null. */
    operator fun get(name: String): String? = delegate[name]

    fun names(): Set<String> = delegate.names()

    fun values(name: String): List<String> = delegate.values(name)

    override fun toString(): String = delegate.toString()

    companion object {
        @JvmStatic
        fun of(namesAndValues: Map<String, String>): Headers = Headers(namesAndValues.toHeaders())
    }
}
