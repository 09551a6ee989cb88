/*
 * Interceptor that gives calls to sampled hosts a random UUID in the TAP-TRACE-ID header. It logs
 * the URL, status code and elapsed wall-clock milliseconds, or the failure, under that id. Calls
 * to unsampled hosts pass through unchanged.
 */
package com.heytap.nearx.okhttp.trace

import com.heytap.common.Logger
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Response
import com.heytap.trace.AppTraceWrapper
import java.util.UUID

/**
 * Gives a sampled call a trace id header and logs its outcome and duration under that id.
 */
class AppTraceInterceptor(private val logger: Logger, private val wrapper: AppTraceWrapper) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Sampling is decided by host only, so every call to an unsampled host skips tracing.
        if (!wrapper.isSampled(request.url.host())) {
            return chain.proceed(request)
        }
        val traceId = UUID.randomUUID().toString()
        val start = System.currentTimeMillis()
        try {
            // header() replaces any trace id already on the request instead of adding a second
            // one.
            val response = chain.proceed(request.newBuilder().header(TRACE_ID, traceId).build())
            logger.info(TAG, "$traceId ${request.url} ${response.code} ${System.currentTimeMillis() - start}ms")
            return response
        } catch (e: Throwable) {
            // The failure is logged and then rethrown, so the caller still gets the original
            // exception.
            logger.info(TAG, "$traceId ${request.url} failed ${System.currentTimeMillis() - start}ms", e)
            throw e
        }
    }

    companion object {
        private const val TAG = "AppTrace"
        private const val TRACE_ID = "TAP-TRACE-ID"
    }
}
