package com.heytap.nearx.tangramconfig.network

/**
 * The answer to a CloudRequest: status code, message, headers, and the body and its length, read
 * when asked for.
 */
class CloudResponse(
    val code: Int,
    val message: String,
    val headers: Map<String, String>,
    val body: () -> ByteArray?,
    val contentLength: () -> Long?,
    val extras: Map<String, String>
) {
    val isSuccessful: Boolean
        get() = code in 200..299
}
