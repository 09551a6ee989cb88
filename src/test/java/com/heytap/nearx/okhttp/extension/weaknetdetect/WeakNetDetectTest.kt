/*
 * Feeds calls through TestClient into the weak-network library and checks the verdict it reports
 * as event "10013". A full window of HttpCall.WINDOW calls produces one verdict. The library is
 * initialised before each test.
 */
package com.heytap.nearx.okhttp.extension.weaknetdetect

import com.heytap.nearx.okhttp.extension.TestClient
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.weaknetdetect.WeakNetDetectHelper
import com.heytap.weaknetdetect.httpCall.HttpCall
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ConnectException

@RunWith(RobolectricTestRunner::class)
class WeakNetDetectTest {

    private val client = TestClient()

    @Before
    fun initLibrary() {
        WeakNetDetectHelper.init()
    }

    @Test
    fun feedsEachCallToTheLibraryAndForwardsItsVerdict() {
        // WINDOW - 1 successes plus one failure fill exactly one window, so one verdict is
        // produced.
        repeat(HttpCall.WINDOW - 1) { client.run("https://api.example.com/", "127.0.0.2") }
        client.run("https://api.example.com/", "127.0.0.2", failure = ConnectException("refused"))

        val verdict = client.callback.of("10013").single()
        assertEquals(
            listOf("0.9", "1.0", "0.9", "0.0"),
            listOf("callSuccessRate", "dnsSuccessRate", "connectSuccessRate", "weak").map { verdict[it] }
        )
        // The socket connect took 40 ms on each successful call.
        assertEquals("36.0", verdict["connectCostTime"])
    }

    @Test
    fun readsRttAndLossFromTheQuicReportAndCountsA0RttConnectAsFree() {
        // s_rtt 35, 300 of 1200 bytes lost, 0-RTT flag set
        val report = "##35;0;0;0;300;0;1200;0;0;0;0;0;1"
        repeat(HttpCall.WINDOW) { client.run("https://api.example.com/", "127.0.0.2", Protocol.HTTP_3, quicReport = report) }

        val verdict = client.callback.of("10013").single()
        // 300 lost of 1200 bytes gives 0.25, and the 0-RTT flag makes each connect cost 0.
        assertEquals(listOf("35.0", "0.25", "0.0"), listOf("rtt", "lossRate", "connectCostTime").map { verdict[it] })
    }
}
