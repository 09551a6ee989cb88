/*
 * Tests HeyCenterHelper.build against a local ConfigServer that serves signed config files written
 * to a temporary folder. The first test covers a null config and a config without a context. The
 * second covers a full build for product "hch", whose retry rule is fetched from the server
 * through the centre's own request handler. The third uses a blank product id: components needing
 * cloud config are skipped, yet setup still runs to its last step. Each test instance starts its
 * own server, and the @After method closes it.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.common.iinterface.DnsService
import com.heytap.configserver.ConfigServer
import com.heytap.httpdns.HttpDnsConfig
import com.heytap.httpdns.HttpDnsManager
import com.heytap.httpdns.env.ApiEnv
import com.heytap.nearx.okhttp.extension.connection.ConnectionConfigLogic
import com.heytap.nearx.okhttp.extension.connection.ConnectionLogicCache
import com.heytap.nearx.okhttp.extension.quicconfig.QuicConfigLogic
import com.heytap.nearx.okhttp.extension.quicconfig.QuicConfigLogicCache
import com.heytap.nearx.okhttp.extension.request.OKHttpRequestHandler
import com.heytap.nearx.okhttp.extension.retry.RetryLogic
import com.heytap.nearx.okhttp.extension.timeouts.TimeoutsLogic
import com.heytap.nearx.okhttp.extension.timeouts.TimeoutsLogicCache
import com.heytap.nearx.okhttp.extension.tlsreuse.TlsConfigCache
import com.heytap.nearx.okhttp.extension.tlsreuse.TlsConfigLogic
import com.heytap.nearx.okhttp.trace.AppTraceInterceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tangramconfig.SignedConfigs
import com.heytap.nearx.tangramconfig.net.HttpClient
import com.heytap.nearx.tangramconfig.network.CloudRequest
import com.heytap.nearx.taphttp.core.HeyCenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HeyCenterHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Tests write .cfg files here, and the server started next serves them.
     */
    private val folder = Files.createTempDirectory("configs").toFile()
    private val server = ConfigServer(folder).start()

    @After
    fun stop() = server.close()

    @Test
    fun noCentreWithoutConfigAndErrorWithoutContext() {
        // A null config gives no centre. A config whose context is null is rejected with
        // IllegalArgumentException instead.
        assertNull(HeyCenterHelper.build(OkHttpClient.Builder(), null))
        assertThrows(IllegalArgumentException::class.java) { HeyCenterHelper.build(OkHttpClient.Builder(), HeyConfig(null)) }
    }

    @Test
    fun buildsCentreThenRegistersRulesFedByCloudConfig() {
        // One row maps host retry.test to the value 2, which is the retry count asserted at the
        // end of this test.
        folder.resolve("retry.cfg").writeBytes(SignedConfigs.file("RetryUrl", 3, 1,
            SignedConfigs.gzippedDatabase(listOf(mapOf("data1" to "retry.test", "data2" to "2")))))
        // Points the test-environment config host at the local server, so the controller's
        // requests land there.
        System.setProperty("tangram.host.test", server.url)
        val pool = Executors.newSingleThreadExecutor()
        // the pool starts the controller only once the centre's request handler is watched below
        val gate = CountDownLatch(1)
        // The pool's only thread blocks here, so every task the build submits queues behind it.
        // Without this, the controller could fetch before the wrapper below is installed, and
        // fetched would stay empty.
        pool.execute { gate.await() }
        val builder = OkHttpClient.Builder()
        val config = HeyConfig(context, cloudProductId = "hch", apiEnv = ApiEnv.TEST, appId = "t", threadPool = pool,
            iPv6Config = IPv6Config(true), appTraceConfig = AppTraceConfig(true), httpDnsConfig = HttpDnsConfig(true, "k"))
        HeyCenterHelper.build(builder, config)
        // The second build on the same builder is the one whose centre is used. It checks that
        // building again does not stack interceptors.
        val center = HeyCenterHelper.build(builder, config)!!

        // a second build on the same builder leaves one trace interceptor
        assertEquals(1, builder.interceptors().count { it is AppTraceInterceptor })
        // The handler the build registered for HttpClient is replaced by a wrapper. The wrapper
        // delegates to it and records each URL, which lets the later assertion prove the fetch
        // went through the centre's handler.
        val handler = HeyCenter.getService(HttpClient::class.java) as OKHttpRequestHandler
        val fetched = CopyOnWriteArrayList<String>()
        HeyCenter.addService(HttpClient::class.java, object : HttpClient {
            override fun sendRequest(request: CloudRequest) = handler.sendRequest(request).also { fetched += request.url }
        })
        gate.countDown()
        assertTrue(center.getComponent(DnsService::class.java) is HttpDnsManager)
        // resolved by the HTTP DNS manager, then sorted by the IP switcher's interceptor
        val looked = center.lookup("localhost")
        assertEquals("127.0.0.1", looked.ipInfoList().first().inetAddress?.hostAddress)
        assertNotNull(looked.classifier)

        // Shutting the pool down and waiting for it lets every queued setup task finish, so the
        // services asserted next are already registered.
        pool.shutdown()
        assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS))
        // the rule services registered are this product's
        assertSame(ConnectionLogicCache.get("hch"), HeyCenter.getService(ConnectionConfigLogic::class.java))
        assertSame(TimeoutsLogicCache.get("hch"), HeyCenter.getService(TimeoutsLogic::class.java))
        assertSame(QuicConfigLogicCache.get("hch"), HeyCenter.getService(QuicConfigLogic::class.java))
        assertSame(TlsConfigCache.get("hch"), HeyCenter.getService(TlsConfigLogic::class.java))
        val retryLogic = center.getComponent(RetryLogic::class.java)!!
        // Polls up to 100 times at 100 ms, about 10 s, while the count is still 0, because the
        // fetched config is applied asynchronously.
        for (i in 1..100) if (retryLogic.isRetry("retry.test") == 0) Thread.sleep(100)
        assertEquals(2, retryLogic.isRetry("retry.test"))
        // the controller fetched it through the centre's request handler
        assertTrue(fetched.isNotEmpty())
        // A header interceptor adds TAP-APP-CONF-VER as the product id and its version. The
        // version is 0 here.
        assertTrue(center.getReqHeaderInterceptors().any { it.addRequestHeader("")["TAP-APP-CONF-VER"] == "hch:0" })
    }

    @Test
    fun blankProductIdSkipsWhatNeedsCloudConfigAndFinishesSetup() {
        // Saved so the final assertion can tell that enableCollector installed a different default
        // uncaught-exception handler.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val pool = Executors.newSingleThreadExecutor()
        // No cloudProductId is given, so the build takes the blank-product path.
        val center = HeyCenterHelper.build(OkHttpClient.Builder(), HeyConfig(context, threadPool = pool,
            iPv6Config = IPv6Config(true), appTraceConfig = AppTraceConfig(true), enableCollector = true))!!
        pool.shutdown()
        assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS))
        // Without a product id, no RetryLogic component is registered.
        assertNull(center.getComponent(RetryLogic::class.java))
        // the last step, exception collection, was reached
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler())
    }
}
