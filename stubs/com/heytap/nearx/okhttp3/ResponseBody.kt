// Stands in for the OkHttp fork's ResponseBody (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't
// be had), over stock OkHttp's body. Called members only.
package com.heytap.nearx.okhttp3

class ResponseBody internal constructor(private val delegate: okhttp3.ResponseBody) {

    /** Reads the whole body and closes it, which hands the connection back to the pool. */
    fun bytes(): ByteArray = delegate.bytes()

    /** The length the server announced, or -1 when unknown. */
    fun contentLength(): Long = delegate.contentLength()
}
