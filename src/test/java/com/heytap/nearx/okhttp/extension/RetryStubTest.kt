/*
 * Unit tests for RetryStub's static hooks, run against a HeyCenter whose RetryController grants
 * retry.test two retries, every other host none, and records each host passed to notifyRetry. They
 * cover which failures count as recoverable and how retries are counted on the request's
 * RequestAttachInfo tag. They also cover per-request TriState overrides of client flags, follow-up
 * requests built for status codes 399 and 389, rewriting a route to a server-given IP, and
 * evicting connections after server errors or exceptions. Helper methods build requests, routes
 * and chains that only expose a request.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.common.Logger
import com.heytap.common.bean.RequestAttachInfo
import com.heytap.common.bean.TriState
import com.heytap.common.interfaces.RetryController
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Headers
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.RealCall
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.okhttp3.internal.connection.RealConnection
import com.heytap.nearx.okhttp3.internal.connection.RouteSelector
import com.heytap.nearx.okhttp3.internal.connection.StreamAllocation
import com.heytap.nearx.okhttp3.internal.http2.StreamResetException
import com.heytap.nearx.taphttp.core.HeyCenter
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class RetryStubTest {
    /**
     * Filled by notifyRetry, one entry for each granted server-directed follow-up.
     */
    private val notified = ArrayList<String>()
    private val heyCenter = HeyCenter(RuntimeEnvironment.getApplication(), Logger()).apply {
        regComponent(RetryController::class.java, object : RetryController {
            override fun getRetryTimes(host: String) = if (host == "retry.test") 2 else 0
            override fun notifyRetry(host: String) { notified += host }
        })
    }

    private fun request(url: String = "http://retry.test/a") = Request.Builder().url(url).build()

    private fun route(request: Request, proxy: Proxy = Proxy.NO_PROXY) = Route(
        Address(request.url), proxy,
        InetSocketAddress(InetAddress.getByAddress(request.url.host(), byteArrayOf(127, 0, 0, 1)), 8080)
    )

    /**
     * proceed throws, because the hooks under test only read the request.
     */
    private fun chainOf(request: Request) = object : Interceptor.Chain {
        override fun request() = request
        override fun proceed(request: Request) = throw UnsupportedOperationException()
    }

    @Test
    fun canRecoverOnlyConnectFailuresUpToTheRetryCount() {
        val chain = chainOf(request())
        // A plain "timeout" IOException is not recoverable. "failed to connect" messages and
        // UnknownHostException are recoverable until retry.test's count of 2 is spent, so the
        // third connect failure is refused. The tag exists on a freshly built request and ends
        // holding retryTime 2.
        assertFalse(RetryStub.canRecover(heyCenter, chain, IOException("timeout")))
        assertTrue(RetryStub.canRecover(heyCenter, chain, IOException("failed to connect")))
        assertTrue(RetryStub.canRecover(heyCenter, chain, UnknownHostException("retry.test")))
        assertFalse(RetryStub.canRecover(heyCenter, chain, IOException("failed to connect")))
        assertEquals(2, chain.request().tag(RequestAttachInfo::class.java)!!.retryTime)
        // no count for the host, and no centre at all
        assertFalse(RetryStub.canRecover(heyCenter, chainOf(request("http://other.test/")), UnknownHostException()))
        assertFalse(RetryStub.canRecover(null, chainOf(request()), UnknownHostException()))
    }

    @Test
    fun triStateFlagsOverrideTheClientsOwn() {
        // followRedirects keeps the builder's default. Without tag values, each flag below follows
        // the client: false, true and false.
        val client = OkHttpClient.Builder().retryOnConnectionFailure(false).followSslRedirects(false).build()
        val none = request()
        assertFalse(RetryStub.retryOnConnectionFailure(none, client))
        assertTrue(RetryStub.followRedirects(none, client))
        assertFalse(RetryStub.followSslRedirects(none, client))
        // Each TriState set on the request's tag overrides the matching client flag in either
        // direction.
        val set = request().apply {
            tag(RequestAttachInfo::class.java)!!.apply {
                retryOnConnectionFailure = TriState.TRUE
                followRedirects = TriState.FALSE
                followSslRedirects = TriState.TRUE
            }
        }
        assertTrue(RetryStub.retryOnConnectionFailure(set, client))
        assertFalse(RetryStub.followRedirects(set, client))
        assertTrue(RetryStub.followSslRedirects(set, client))
    }

    @Test
    fun serverDirectedFollowUps() {
        val request = request()
        val allocation = StreamAllocation(Address(request.url))
        // The allocation holds a live connection so that the follow-up can mark it closed to new
        // streams.
        allocation.acquire(RealConnection(route(request), Protocol.HTTP_1_1))
        val ipHeader = Headers.of(mapOf("TAP-RETRY-IP" to "not-an-ip, 10.20.30.40"))
        val followUp = RetryStub.buildRetryRequest(
            heyCenter, allocation, route(request), Response(request, Protocol.HTTP_1_1, 399, "", ipHeader, null)
        )!!
        assertEquals("10.20.30.40", followUp.header("TAP-RETRY-IP"))
        assertEquals("127.0.0.1", followUp.header("Last-Ip"))
        assertEquals("TRUE", followUp.header("MAX-RETRY"))
        // The old connection takes no new streams, so the retry cannot reuse it.
        assertTrue(allocation.connection()!!.noNewStreams)

        // A 389 response asks for the same request again, and the same object is returned. After
        // two granted follow-ups on this request the next one gets null. The controller was
        // notified once for each granted follow-up.
        val retrySame = Response(request, Protocol.HTTP_1_1, 389, "", Headers.of(emptyMap()), null)
        assertSame(request, RetryStub.buildRetryRequest(heyCenter, null, null, retrySame))
        assertNull(RetryStub.buildRetryRequest(heyCenter, null, null, retrySame))
        assertEquals(listOf("retry.test", "retry.test"), notified)
    }

    @Test
    fun changeRouteForRetryPointsDirectRoutesAtTheIpOnce() {
        val request = request().newBuilder().header("TAP-RETRY-IP", "10.20.30.40").build()
        val proxied = route(request, Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 3128)))
        val selection = RouteSelector.Selection(listOf(route(request), proxied))
        // Without retryCode 399 on the tag, the selection is left alone and null is returned.
        assertNull(RetryStub.changeRouteForRetry(request, selection, null))

        // With retryCode set, the direct route is rewritten to the header's IP, keeping the host
        // name and port 8080. The proxied route is passed through as the very same object.
        request.tag(RequestAttachInfo::class.java)!!.retryCode = 399
        val routes = RetryStub.changeRouteForRetry(request, selection, null)!!.getAll()
        assertEquals("10.20.30.40", routes[0].socketAddress().address.hostAddress)
        assertEquals("retry.test", routes[0].socketAddress().hostName)
        assertEquals(8080, routes[0].socketAddress().port)
        assertSame(proxied, routes[1])
        // A second route change for the same request throws InterruptedIOException, so the rewrite
        // happens only once per request.
        try {
            RetryStub.changeRouteForRetry(request, selection, null)
            throw AssertionError("a second 399 route change must fail")
        } catch (expected: InterruptedIOException) {
        }
    }

    @Test
    fun evictsTheStreamsConnection() {
        // The local server listens on an ephemeral port. /fail answers 500 and any other path
        // answers 200, each with the two-byte body "ok".
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") {
                it.sendResponseHeaders(if (it.requestURI.path == "/fail") 500 else 200, 2)
                it.responseBody.use { body -> body.write("ok".toByteArray()) }
            }
            start()
        }
        try {
            // lateinit lets the interceptor refer to the client and the call, both of which are
            // assigned after the interceptor is built.
            lateinit var client: OkHttpClient
            lateinit var call: RealCall
            client = OkHttpClient.Builder().addInterceptor { chain ->
                chain.proceed(chain.request()).also { RetryStub.evictWhenServerError(it, client, call.streamAllocation()) }
            }.build()
            val base = "http://127.0.0.1:${server.address.port}"
            call = client.newCall(request("$base/ok")) as RealCall
            call.execute().body!!.bytes()
            // After a 200 the connection stays pooled. After the 500 the pool is empty, so
            // evictWhenServerError removed it.
            assertEquals(1, client.connectionPool().connectionCount())
            val okAllocation = call.streamAllocation()!!
            call = client.newCall(request("$base/fail")) as RealCall
            call.execute().body!!.bytes()
            assertEquals(0, client.connectionPool().connectionCount())

            // A CANCEL stream reset leaves the connection usable. An "unexpected end of stream"
            // IOException marks it noNewStreams.
            RetryStub.evictWhenException(StreamResetException("CANCEL"), client, okAllocation)
            assertFalse(okAllocation.connection()!!.noNewStreams)
            RetryStub.evictWhenException(IOException("unexpected end of stream"), client, okAllocation)
            assertTrue(okAllocation.connection()!!.noNewStreams)
        } finally {
            server.stop(0)
        }
    }
}
