/*
 * End-to-end test of SpecialCallServerStub. An app server answers each call with a
 * TAP-APP-CONF-VER header, and only a value naming this product with a version makes the
 * controller ask the local ConfigServer and fetch. The config server serves RetryUrl and GSLB
 * files at product version 12. After the fetch, the test checks the parsed retry counts, how
 * canRecover spends them, the GSLB rules and the headers the client sent on every call.
 */
package com.heytap.nearx.okhttp.extension

import android.content.Context
import android.net.ConnectivityManager
import com.heytap.configserver.ConfigServer
import com.heytap.httpdns.env.ApiEnv
import com.heytap.nearx.okhttp.extension.gslbconfig.GslbEntity
import com.heytap.nearx.okhttp.extension.gslbconfig.GslbLogicCache
import com.heytap.nearx.okhttp.extension.retry.RetryLogic
import com.heytap.nearx.okhttp.extension.retry.RetryLogicCache
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.internal.Version
import com.heytap.nearx.tangramconfig.SignedConfigs
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SpecialCallServerStubTest {

    @Test
    fun configVersionExchangeFetchesTheRulesOfTheRuleHolders() {
        val folder = Files.createTempDirectory("configs").toFile()
        // The three rows cover an over-large count, a non-numeric one and a negative one. Their
        // parsed values are asserted after the fetch.
        folder.resolve("retry.cfg").writeBytes(SignedConfigs.file("RetryUrl", 3, 1,
            SignedConfigs.gzippedDatabase(listOf(mapOf("data1" to "retry.test", "data2" to "5"),
                mapOf("data1" to "odd.test", "data2" to "x"), mapOf("data1" to "no.test", "data2" to "-1")))))
        folder.resolve("gslb.cfg").writeBytes(SignedConfigs.file("GSLB", 4, 1,
            SignedConfigs.gzippedDatabase(listOf(mapOf("data1" to "gslb.test", "data2" to "g1")))))
        // Version 12 is what the third answer "scs:12:x" announces.
        val configServer = ConfigServer(folder).apply { productVersion = 12 }.start()
        System.setProperty("tangram.host.test", configServer.url)
        // the app's server answers each call with the next config header
        val answers = ArrayDeque(listOf("other:30", "scs", "scs:12:x"))
        val sent = ArrayList<String>()
        val app = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") {
                // Records the request's config-version header values joined by "|", then the
                // GSLB-OKHTTP header.
                sent += it.requestHeaders["TAP-APP-CONF-VER"].orEmpty().joinToString("|") + " " + it.requestHeaders.getFirst("GSLB-OKHTTP")
                it.responseHeaders.add("TAP-APP-CONF-VER", answers.removeFirst())
                // A length of -1 sends the response with no body.
                it.sendResponseHeaders(200, -1)
                it.close()
            }
            start()
        }
        try {
            // Offline while the controller starts, so it makes no update check of its own; a version
            // in a response is then acted on at once, not after its 90 s gateway window.
            val context = RuntimeEnvironment.getApplication()
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The current network is saved so it can be restored once the controller's start-up
            // has passed.
            val online = manager.activeNetworkInfo
            shadowOf(manager).setActiveNetworkInfo(null)
            val pool = Executors.newSingleThreadExecutor()
            val builder = OkHttpClient.Builder()
            val center = HeyCenterHelper.build(builder, HeyConfig(context, cloudProductId = "scs",
                apiEnv = ApiEnv.TEST, threadPool = pool))!!
            pool.shutdown()
            // The wait lets queued setup tasks finish, and the extra second passes before going
            // back online.
            pool.awaitTermination(20, TimeUnit.SECONDS)
            Thread.sleep(1000)
            shadowOf(manager).setActiveNetworkInfo(online)
            // The stub goes on the same builder that build configured, after the interceptors
            // build added.
            val client = builder.addInterceptor(SpecialCallServerStub(center)).build()
            // Each call sends only "other:3". The recorded headers show what the client merged
            // into that value.
            fun call() = client.newCall(Request.Builder().url("http://127.0.0.1:${app.address.port}/")
                .header("TAP-APP-CONF-VER", "other:3").build()).execute()

            // another product's version, then a value without a colon: no update check
            call(); call()
            Thread.sleep(500)
            // The config server has received no request at all.
            assertEquals(emptyList<String>(), configServer.requests)
            // "scs:12:x" names this product with version 12: checked and fetched
            call()
            val retryLogic = center.getComponent(RetryLogic::class.java)!!
            // Counts as fetched once both the GSLB rules and retry.test's count are present. The
            // loop polls up to 100 times at 100 ms.
            fun fetched() = GslbLogicCache.get("scs").rules.isNotEmpty() && retryLogic.isRetry("retry.test") > 0
            for (i in 1..100) if (!fetched()) Thread.sleep(100)
            // "RetryUrl" counts: 0 to 2, an unparsable one 1; canRecover allows that many retries
            assertEquals(listOf(2, 1, 0), listOf("retry.test", "odd.test", "no.test").map { retryLogic.isRetry(it) })
            val chain = object : Interceptor.Chain {
                val request = Request.Builder().url("http://odd.test/").build()
                override fun request() = request
                override fun proceed(request: Request) = throw UnsupportedOperationException()
            }
            // odd.test was granted 1 retry, so the first canRecover is allowed and the second is
            // refused.
            assertEquals(listOf(true, false), List(2) { RetryStub.canRecover(center, chain, UnknownHostException()) })
            assertSame(retryLogic, RetryLogicCache.get("scs"))
            assertEquals(listOf(GslbEntity("gslb.test", "g1")), GslbLogicCache.get("scs").rules)
            // All three calls carried the single merged value "other:3,scs:0" (no "|", so one
            // header), and GSLB-OKHTTP carried the client's user agent.
            assertEquals(List(3) { "other:3,scs:0 ${Version.userAgent()}" }, sent)
        } finally {
            // Both servers are stopped even when an assertion fails.
            app.stop(0)
            configServer.close()
        }
    }
}
