/*
 * Checks the call statistics that OldCallTrackHelper reports through TestClient's callback. For
 * HTTP/1-2 calls it reports host, path, protocol, target IP, result and phase times; for HTTP/3
 * calls it reports the QUIC figures. A repeated connect is kept apart as extra time. Each test
 * builds its own TestClient, so events from one test do not reach another.
 */
package com.heytap.nearx.okhttp.extension.track

import com.heytap.nearx.okhttp.extension.TestClient
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OldCallTrackHelperTest {

    @Test
    fun reportsEachCallWithItsPhaseTimesAndSetsTheTargetIp() {
        val client = TestClient()
        // The second argument is the address the call connects to, later reported as target_ip.
        val call = client.run("https://api.example.com/v1/items", "127.0.0.2")

        // `single` asserts exactly one HTTP call event for the one call.
        val event = client.callback.of(HttpStatHelper.EVENT_HTTP_CALL).single()
        assertEquals(
            listOf("api.example.com", "/v1/items", "HTTP_2", "127.0.0.2", "200", "true"),
            listOf("host", "path", "protocol", "target_ip", "code", "success").map { event[it] }
        )
        // Each phase takes 40 ms; the connect covers the TLS handshake.
        assertEquals(
            listOf("40", "80", "40", "0", "40", "40"),
            listOf("dns_times", "connect_times", "tls_times", "request_times", "response_header_times", "body_time").map { event[it] }
        )
        // The target IP is also stored on the request, where RequestExtFunc reads it back.
        assertEquals("127.0.0.2", RequestExtFunc.getTargetIp(call.request()))
    }

    @Test
    fun reportsHttp3CallsWithTheQuicFigures() {
        val client = TestClient()
        // With Protocol.HTTP_3 the call is reported as an EVENT_QUIC_CALL event rather than an
        // HTTP call event.
        client.run("https://api.example.com/", "127.0.0.2", Protocol.HTTP_3)

        val event = client.callback.of(HttpStatHelper.EVENT_QUIC_CALL).single()
        assertEquals(
            listOf("40", "80", "40", "40", "true"),
            listOf("quic_dns_time", "quic_connect_time", "quic_header_time", "quic_body_time", "quic_header_success").map { event[it] }
        )
    }

    @Test
    fun keepsARepeatedConnectAndHandshakeAsExtraTime() {
        val client = TestClient()
        client.run("https://api.example.com/", "127.0.0.2", connects = 2)

        val event = client.callback.of(HttpStatHelper.EVENT_HTTP_CALL).single()
        // With two connects, extra_times holds the figures of the repeated connect and handshake
        // as a comma-joined list.
        assertEquals("0,80,40", event["extra_times"])
        // connect_times still shows the 80 ms of a single connect with its handshake.
        assertEquals("80", event["connect_times"])
    }
}
