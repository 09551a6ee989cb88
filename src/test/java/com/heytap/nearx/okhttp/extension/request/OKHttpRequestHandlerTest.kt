/*
 * Sends a CloudRequest through OKHttpRequestHandler to a local JDK HttpServer. It checks that
 * params are added to the URL's query, that the given Host header reaches the server, and how the
 * response code, headers, body, length and target IP come back. The server's handler records what
 * it sees in `seen`, in arrival order.
 */
package com.heytap.nearx.okhttp.extension.request

import com.heytap.nearx.tangramconfig.network.CloudRequest
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress

class OKHttpRequestHandlerTest {
    @Test
    fun sendsParamsAndHeadersToTheUrlHostUnderTheHostHeader() {
        val seen = ArrayList<String>()
        // Port 0 makes the server bind any free loopback port, which is read back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") {
                // The raw query is recorded still encoded, so the assertion sees the exact bytes
                // sent.
                seen += it.requestURI.rawQuery
                seen += it.requestHeaders.getFirst("Host")
                it.responseHeaders.add("X-Version", "7")
                // A length of 5 matches the 5 bytes of "hello" written next.
                it.sendResponseHeaders(200, 5)
                it.responseBody.use { body -> body.write("hello".toByteArray()) }
            }
            start()
        }
        try {
            val request = CloudRequest(
                "http://127.0.0.1:${server.address.port}/config?v=1",
                params = mapOf("productId" to "p 1"),
                headers = mapOf("Host" to "config.test")
            )
            // A null argument is passed to the handler's constructor.
            val response = OKHttpRequestHandler(null).sendRequest(request)

            // The param is appended after the existing "v=1", with the space encoded as %20, and
            // the Host header says config.test while the connection goes to 127.0.0.1.
            assertEquals(listOf("v=1&productId=p%201", "config.test"), seen)
            assertEquals(200, response.code)
            // Header names are matched ignoring case, so the test does not depend on how the
            // handler stores their case.
            assertEquals("7", response.headers.filterKeys { it.equals("X-Version", true) }.values.single())
            assertEquals("hello", String(response.body()!!))
            assertEquals(5L, response.contentLength())
            // The extras carry the IP actually connected to under RSP_TARGET_IP.
            assertEquals("127.0.0.1", response.extras[OKHttpRequestHandler.RSP_TARGET_IP])
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
