// Stands in for the OkHttp fork's RealCall (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't be
// had). Runs the client's interceptors in order; the last step sends the request with stock OkHttp,
// connecting to the request's ip (when given) under its domain, and records the connection on the
// call's StreamAllocation and its IP as the request's target IP (RequestAttachInfo.targetIp).
package com.heytap.nearx.okhttp3

import com.heytap.common.bean.RequestAttachInfo
import com.heytap.nearx.okhttp3.internal.connection.RealConnection
import com.heytap.nearx.okhttp3.internal.connection.StreamAllocation
import com.heytap.nearx.okhttp3.internal.http2.StreamResetException
import okhttp3.Dns
import okhttp3.EventListener
import java.net.InetAddress

class RealCall internal constructor(
    private val client: OkHttpClient,
    private val originalRequest: Request
) : Call {
    @Volatile
    private var streamAllocation: StreamAllocation? = null

    override fun request(): Request = originalRequest

    override fun execute(): Response = Chain(0, originalRequest).proceed(originalRequest)

    /** The allocation of the latest network exchange, null before one started. */
    fun streamAllocation(): StreamAllocation? = streamAllocation

    private inner class Chain(private val index: Int, private val request: Request) : Interceptor.Chain {
        override fun request(): Request = request

        override fun proceed(request: Request): Response =
            if (index < client.interceptors.size) {
                client.interceptors[index].intercept(Chain(index + 1, request))
            } else {
                exchange(request)
            }
    }

    private fun exchange(request: Request): Response {
        val host = request.domain ?: request.url.host()
        val url = request.url.delegate.newBuilder().host(host).build()
        val engine = request.ip?.let { ip ->
            client.engine.newBuilder().dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                    if (hostname == host) listOf(InetAddress.getByName(ip)) else Dns.SYSTEM.lookup(hostname)
            }).build()
        } ?: client.engine
        val allocation = StreamAllocation(Address(HttpUrl(url)))
        streamAllocation = allocation
        val stockRequest = okhttp3.Request.Builder()
            .url(url)
            .headers(request.headers().delegate)
            .tag(Exchange::class.java, Exchange(request, allocation))
            .build()
        val response = try {
            engine.newCall(stockRequest).execute()
        } catch (e: okhttp3.internal.http2.StreamResetException) {
            throw StreamResetException(e.message)
        }
        return Response(
            request, Protocol.of(response.protocol), response.code, response.message,
            Headers(response.headers), ResponseBody(response.body!!)
        )
    }

    /** What the stock call's events write back to: the fork request and its allocation. */
    private class Exchange(val request: Request, val allocation: StreamAllocation) : EventListener() {
        override fun connectionAcquired(call: okhttp3.Call, connection: okhttp3.Connection) {
            val route = Route.of(connection.route())
            allocation.acquire(RealConnection(route, Protocol.of(connection.protocol()), connection))
            request.tag(RequestAttachInfo::class.java)?.targetIp = route.socketAddress().address?.hostAddress
        }
    }

    internal companion object {
        fun listenerOf(call: okhttp3.Call): EventListener =
            call.request().tag(Exchange::class.java) ?: EventListener.NONE
    }
}
