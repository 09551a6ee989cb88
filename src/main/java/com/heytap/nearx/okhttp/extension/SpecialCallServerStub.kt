/*
 * An interceptor that merges headers supplied by app interceptors into the request, logs the
 * outgoing request, forwards it, and then passes the response headers to registered handlers.
 * Before the response is returned, HeaderUtils.handleResponseHeaders post-processes it with the
 * last TAP-APP-CONF-VER value seen. That value is kept in an instance field, so it carries over
 * between calls on the same instance. Failures from the rest of the chain are logged and rethrown
 * unchanged.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.nearx.okhttp.extension.util.HeaderUtils
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc.isEnableCustomizeHeader
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.taphttp.core.HeyCenter

class SpecialCallServerStub(val heyCenter: HeyCenter?) : Interceptor {

    private val logger by lazy {
        heyCenter?.logger
    }

    /**
     * Updated only when an interceptor supplies TAP-APP-CONF-VER, so a later request without that
     * key reuses the earlier value; it starts empty.
     */
    private var tapCloudHeader = ""

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // Request-header merging is skipped entirely unless the request enables it.
        if (request.isEnableCustomizeHeader()) {
            // I. request header
            heyCenter?.getReqHeaderInterceptors()?.run {
                val requestBuilder = request.newBuilder()
                this.forEach {
                    val headersFromApp = it.addRequestHeader(request.url.toString())
                    headersFromApp.entries.forEach { appIt ->
                        if (appIt.value.isEmpty()) {
                            requestBuilder.removeHeader(appIt.key)
                        } else if (appIt.key == "TAP-APP-CONF-VER") {
                            tapCloudHeader = appIt.value
                            // The existing values are read from the request as it was before this
                            // loop, then merged with the app value by handleRequestHeader.
                            val headerList = request.headers().values(appIt.key)
                            val header = HeaderUtils.handleRequestHeader(appIt.value, headerList.toMutableList())
                            requestBuilder.header(appIt.key, header)
                        } else {
                            requestBuilder.header(appIt.key, appIt.value)
                        }
                    }
                }
                request = requestBuilder.build()
            }
        }

        logger?.info(
            TAG,
            "request online : url:${request.url},\n "
        )
        logger?.info(
            TAG,
            "request online:host${request.url.host()} \n " +
                    "headers ${request.headers()}"
        )
        try {
            val chainResponse = chain.proceed(request)
            // III. response header
            heyCenter?.getRspHeaderInterceptors()?.run {
                this.forEach {
                    it.handleRspHeader(
                        request.url.toString(),
                        { header ->
                            chainResponse.header(header)
                        })
                }
            }
            val response = HeaderUtils.handleResponseHeaders(chainResponse, tapCloudHeader)

            logger?.info(
                TAG,
                "response online : protocol: ${response.protocol}," +
                        " code:${response.code} ,url:${request.url}"
            )
            logger?.info(
                TAG,
                "response online: host:${request.url.host()},headers:${response.headers()}"
            )
            return response
        } catch (e: Throwable) {
            // The throwable is logged and rethrown, so callers see the original failure.
            logger?.debug(TAG, "call server failed", e)
            throw e
        }
    }

    companion object {
        const val TAG = "SpecialCallServerStub"
    }
}
