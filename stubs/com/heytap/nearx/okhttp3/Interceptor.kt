// Stands in for the OkHttp fork's Interceptor (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't
// be had): an application interceptor of the client, run in the order the client's builder lists them.
package com.heytap.nearx.okhttp3

import java.io.IOException

fun interface Interceptor {
    @Throws(IOException::class)
    fun intercept(chain: Chain): Response

    interface Chain {
        fun request(): Request

        @Throws(IOException::class)
        fun proceed(request: Request): Response
    }
}
