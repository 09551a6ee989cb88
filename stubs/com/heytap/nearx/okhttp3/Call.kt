// Stands in for the OkHttp fork's Call (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't be had).
// Called members only; OkHttpClient.newCall gives a RealCall.
package com.heytap.nearx.okhttp3

import java.io.IOException

interface Call {
    fun request(): Request

    @Throws(IOException::class)
    fun execute(): Response
}
