// Stands in for the OkHttp fork's OkHttpClient (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't
// be had). A call runs the client's interceptors in order, then hands the network exchange to stock
// OkHttp (from Maven Central) with this client's timeouts, flags and connection pool.
package com.heytap.nearx.okhttp3

import java.util.concurrent.TimeUnit

class OkHttpClient internal constructor(builder: Builder) {
    internal val interceptors: List<Interceptor> = builder.interceptors.toList()
    private val retryOnConnectionFailure = builder.retryOnConnectionFailure
    private val followRedirects = builder.followRedirects
    private val followSslRedirects = builder.followSslRedirects
    private val connectionPool = builder.connectionPool

    /** The stock client that does the network exchange of every call. */
    internal val engine: okhttp3.OkHttpClient = okhttp3.OkHttpClient.Builder()
        .connectTimeout(builder.connectTimeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(builder.readTimeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(builder.writeTimeoutMs, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(retryOnConnectionFailure)
        .followRedirects(followRedirects)
        .followSslRedirects(followSslRedirects)
        .connectionPool(connectionPool.delegate)
        .eventListenerFactory { RealCall.listenerOf(it) }
        .build()

    fun newCall(request: Request): Call = RealCall(this, request)

    fun retryOnConnectionFailure(): Boolean = retryOnConnectionFailure

    fun followRedirects(): Boolean = followRedirects

    fun followSslRedirects(): Boolean = followSslRedirects

    fun connectionPool(): ConnectionPool = connectionPool

    class Builder {
        internal val interceptors = ArrayList<Interceptor>()
        internal var connectTimeoutMs = 10_000L
        internal var readTimeoutMs = 10_000L
        internal var writeTimeoutMs = 10_000L
        internal var retryOnConnectionFailure = true
        internal var followRedirects = true
        internal var followSslRedirects = true
        internal val connectionPool = ConnectionPool()

        fun connectTimeout(timeout: Long, unit: TimeUnit) = apply { connectTimeoutMs = unit.toMillis(timeout) }

        fun readTimeout(timeout: Long, unit: TimeUnit) = apply { readTimeoutMs = unit.toMillis(timeout) }

        fun writeTimeout(timeout: Long, unit: TimeUnit) = apply { writeTimeoutMs = unit.toMillis(timeout) }

        /** The live list: callers may remove from it. */
        fun interceptors(): MutableList<Interceptor> = interceptors

        fun addInterceptor(interceptor: Interceptor) = apply { interceptors += interceptor }

        fun retryOnConnectionFailure(retry: Boolean) = apply { retryOnConnectionFailure = retry }

        fun followRedirects(follow: Boolean) = apply { followRedirects = follow }

        fun followSslRedirects(follow: Boolean) = apply { followSslRedirects = follow }

        fun build(): OkHttpClient = OkHttpClient(this)
    }
}
