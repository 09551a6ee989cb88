/*
 * Sends a CloudRequest through a lazily built OkHttp client and turns the reply into a
 * CloudResponse. The body is read in full before returning, so the response's lambdas hand back
 * stored values. The target IP picked for the call is written back into the request's extras.
 */
package com.heytap.nearx.okhttp.extension.request

import com.heytap.common.f.UrlBuilder
import com.heytap.common.util.encode
import com.heytap.httpdns.c.DnsTimeConfig
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp.extension.util.toHeaders
import com.heytap.nearx.okhttp.extension.util.toMap
import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.internal.Util
import com.heytap.nearx.tangramconfig.net.HttpClient
import com.heytap.nearx.tangramconfig.network.CloudRequest
import com.heytap.nearx.tangramconfig.network.CloudResponse
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Builds requests from a CloudRequest, adding URL params, headers and a Host-based domain and IP
 * pair.
 */
class OKHttpRequestHandler(private var dnsTimeConfig: DnsTimeConfig?) : HttpClient {

    /**
     * Built on first use, so dnsTimeConfig is read only then; each timeout falls back to 3000 ms
     * when the config or its value is null.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
        .apply {
            connectTimeout(dnsTimeConfig?.connectTimeout()?:3000L, TimeUnit.MILLISECONDS)
            readTimeout(dnsTimeConfig?.readTimeout()?:3000L, TimeUnit.MILLISECONDS)
            writeTimeout(dnsTimeConfig?.writeTimeout()?:3000L, TimeUnit.MILLISECONDS)
        }.build()
    }


    @Throws(IOException::class)
    override fun sendRequest(request: CloudRequest): CloudResponse {
        val okhttpRequest  = Request.Builder().apply {
            url(UrlBuilder(request.url).addParams(request.params).build())
            headers(request.headers.toHeaders())
            domain(request.headers["Host"])
            val httpUrl = if (Util.isEmpty(request.headers["Host"])) null else HttpUrl.parse(
                request.url
            )
            ip(httpUrl?.host())
        }.build()

        // execute() blocks the calling thread and throws IOException on failure.
        val result = client.newCall(
            okhttpRequest
        ).execute()

        val headers = result.headers().toMap()

        val body = result.body
        // Reading the bytes here consumes the body, so the lambda below returns the stored copy
        // instead of touching the stream again.
        val bodyBytes = body?.bytes()

        val contentLength = body?.contentLength()

        val targetIp = RequestExtFunc.getTargetIp(okhttpRequest)

        // The extras map is passed into the response, so callers find the encoded target IP there.
        request.extras[RSP_TARGET_IP] = targetIp.encode()

        return CloudResponse(result.code, "", headers, { bodyBytes }, { contentLength }, request.extras)
    }

    companion object {
        const val RSP_TARGET_IP = "targetIp"
    }

}
