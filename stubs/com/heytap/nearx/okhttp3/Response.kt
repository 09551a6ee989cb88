// Stands in for the OkHttp fork's Response (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't be
// had). Called members only; like the fork, code, protocol and body are also public fields.
package com.heytap.nearx.okhttp3

class Response(
    private val request: Request,
    @JvmField val protocol: Protocol,
    @JvmField val code: Int,
    @JvmField val message: String,
    private val headers: Headers,
    @JvmField val body: ResponseBody?
) {
    fun request(): Request = request

    fun code(): Int = code

    fun header(name: String): String? = headers[name]

    fun headers(): Headers = headers
}
