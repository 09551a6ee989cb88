/*
 * Defines the transport and a default one that sends GETs over HttpURLConnection. Params become a
 * URL-encoded query, headers are copied, and the body is read fully before disconnecting.
 */
package com.heytap.nearx.tangramconfig.net

import com.heytap.nearx.tangramconfig.network.CloudRequest
import com.heytap.nearx.tangramconfig.network.CloudResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The controller's transport to the config server (the HttpClient service).
 */
interface HttpClient {

    @Throws(IOException::class)
    fun sendRequest(request: CloudRequest): CloudResponse

    companion object {
        private val DEFAULT: HttpClient = object : HttpClient {
            override fun sendRequest(request: CloudRequest): CloudResponse {
                // Keys and values are form-encoded as UTF-8, so {"a": "x y"} becomes "a=x+y".
                val query = request.params.entries.joinToString("&") {
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                }
                // An existing '?' in the URL means the query is joined with '&'. For example,
                // "h/c?x=1" plus "a=b" gives "h/c?x=1&a=b".
                val url = if (query.isEmpty()) request.url
                else request.url + (if (request.url.contains('?')) "&" else "?") + query
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 3000
                    connection.readTimeout = 3000
                    request.headers.forEach { connection.setRequestProperty(it.key, it.value) }
                    // Reading responseCode sends the request. For codes of 400 and up, the
                    // errorStream is read, and it may be null, which leaves the body null.
                    val code = connection.responseCode
                    // The body is read here, so the connection can be closed before it is handed out.
                    val bytes = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() }
                    // The status line comes under a null key, which is dropped. Repeated headers
                    // are joined with commas.
                    val headers = connection.headerFields.filterKeys { it != null }
                            .mapValues { it.value.joinToString(",") }
                    // The lambdas return bytes already read, so they stay usable after disconnect.
                    return CloudResponse(code, connection.responseMessage ?: "", headers,
                            { bytes }, { bytes?.size?.toLong() }, request.extras)
                } finally {
                    connection.disconnect()
                }
            }
        }

        /** The default transport, over HttpURLConnection; one shared instance. */
        @JvmStatic
        fun defaultClient(): HttpClient = DEFAULT
    }
}
