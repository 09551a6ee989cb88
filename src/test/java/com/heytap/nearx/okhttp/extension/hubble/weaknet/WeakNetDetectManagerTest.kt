/*
 * Checks that WeakNetDetectManager judges calls against the app-running and back-running cloud
 * configs and reports each judgement as a callback event. The configs are delivered through
 * WeakNetLogic and the test waits on the services' observables until both are non-empty. Two calls
 * then run, one succeeding and one failing on connect. The manager is a shared instance, so
 * teardown clears both configs.
 */
package com.heytap.nearx.okhttp.extension.hubble.weaknet

import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.TestClient
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetConfigAppBackRunningService
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetConfigAppRunningService
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetLogic
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ConnectException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WeakNetDetectManagerTest {

    /**
     * getInstance returns a shared manager, which is why configsOff clears its state after each
     * test.
     */
    private val manager = WeakNetDetectManager.getInstance(Logger())!!
    private val client = TestClient()

    @After
    fun configsOff() {
        // Clearing both configs keeps this test's thresholds away from tests that run later.
        manager.setAppRunningConfig(null)
        manager.setAppBackRunningConfig(null)
        client.close()
    }

    @Test
    fun judgesSlowPhasesAndFailuresAgainstTheCloudConfigs() {
        // App running: 2 samples, weak from 0 ms; back running: 2 outcomes, weak from half failing.
        val ctrl = client.cloudConfig("weaknet", mapOf(
            WeakNetConfigAppRunningService::class.java to "WeakNetDetect_AppRunningDetect",
            WeakNetConfigAppBackRunningService::class.java to "WeakNetDetect_AppBackRunningDetect"
        ), mapOf(
            "WeakNetDetect_AppRunningDetect" to listOf(listOf("true", "2", "0")),
            "WeakNetDetect_AppBackRunningDetect" to listOf(listOf("true", "2", "0.5", "60000", "50"))
        ))
        WeakNetLogic().setCloudConfigCtrl(ctrl, client.heyCenter)
        // Subscribed after the logic, these hear of each config once the logic has it.
        val arrived = CountDownLatch(2)
        // Empty emissions are skipped, so the latch counts only a delivered config.
        ctrl.getServiceById(WeakNetConfigAppRunningService::class.java).appRunningOb.subscribe { if (it.isNotEmpty()) arrived.countDown() }
        ctrl.getServiceById(WeakNetConfigAppBackRunningService::class.java).appBackRunningOb.subscribe { if (it.isNotEmpty()) arrived.countDown() }
        // Fails the test if both configs have not arrived within 10 s.
        assertTrue(arrived.await(10, TimeUnit.SECONDS))

        client.run("https://slow.example.com/", "127.0.0.4")
        // Both calls go to the same host and IP; the second fails its connect with a
        // ConnectException.
        client.run("https://slow.example.com/", "127.0.0.4", failure = ConnectException("refused"))

        // Two DNS lookups make one judgement, weak from 0 ms on; one header success and one failure
        // make another.
        val running = client.callback.of("weak_net_app_running").single()
        // With a threshold of 0 ms, any two DNS samples make a weak judgement, reported with RTT60
        // of 0.0.
        assertEquals(listOf("1", "0.0"), listOf("type", "RTT60").map { running[it] })
        val backRunning = client.callback.of("weak_net_app_back_running").single()
        // lossRate 0.5 is one failed header out of two outcomes, which reaches the configured 0.5
        // threshold.
        assertEquals(listOf("6", "0.5", "-1.0"), listOf("type", "lossRate", "rxSpeed").map { backRunning[it] })
    }
}
