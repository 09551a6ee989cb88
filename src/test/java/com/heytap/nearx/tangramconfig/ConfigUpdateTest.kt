/*
 * Checks how CloudConfigCtrl fetches and stores configs from ConfigServer, and the throttles in
 * front of update checks. Tests publish signed files or database files into a temporary folder,
 * build a controller per product id and call drain, which waits for the task thread, before
 * asserting. Some tests switch the active network off during build so no check runs then, and turn
 * it back on afterwards. Results are read through config traces, productVersion, view emissions,
 * statistic events, state notices and the server's request log.
 */
package com.heytap.nearx.tangramconfig

import android.content.Context
import android.net.ConnectivityManager
import com.heytap.configserver.ConfigServer
import com.heytap.nearx.tangramconfig.api.ConfigParser
import com.heytap.nearx.tangramconfig.api.Observable
import com.heytap.nearx.tangramconfig.api.StateHandler
import com.heytap.nearx.tangramconfig.api.StatisticHandler
import com.heytap.nearx.tangramconfig.bean.ConfigState
import com.heytap.nearx.tangramconfig.bean.NotifyScheduler
import com.heytap.nearx.tangramconfig.bean.SenderResult
import com.heytap.nearx.tangramconfig.impl.DefaultAreaHost
import com.heytap.nearx.tangramconfig.thread.TaskExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Updates from the config server stand-in, and the throttles in front of them. */
@RunWith(RobolectricTestRunner::class)
class ConfigUpdateTest {

    /**
     * Its config comes from the builder's parser, which maps every service to "demo" version 1.
     */
    interface DemoView {
        fun values(): Observable<List<String>>
    }

    /**
     * Has no methods; it only gives the parser a second service to map to config "sale".
     */
    interface SaleView

    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var configs: File
    private lateinit var server: ConfigServer

    @Before
    fun setUp() {
        configs = folder.newFolder("configs")
        server = ConfigServer(configs).start()
    }

    @After
    fun tearDown() {
        server.close()
    }

    /**
     * Every test's controller registers DemoView for config "demo" version 1 against the local
     * server.
     */
    private fun builder(productId: String) = CloudConfigCtrl.Builder()
        .setProductId(productId)
        .setEnv(ConfigEnvironment.TEST)
        .setAreaHost(DefaultAreaHost(server.url))
        .setEnvSpec(object : ConfigParser {
            override fun configInfo(service: Class<*>): Pair<String, Int> = "demo" to 1
        }, DemoView::class.java)

    private fun build(productId: String): CloudConfigCtrl = builder(productId).build(context)

    /** An inline database config on the server: a gzipped SQLite database of one row. */
    private fun serveDatabase(configId: String, version: Int, value: String) =
        File(configs, "$configId@$version.1").writeBytes(SignedConfigs.gzippedDatabase(listOf(mapOf("data1" to value))))

    /** Waits until the task thread has run what was queued, and what that queued in turn. */
    private fun drain() = repeat(2) {
        val done = CountDownLatch(1)
        // Each round queues a marker task and waits up to 10 s for it to run.
        TaskExecutor.execute { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun checkUpdateStoresNewerConfigsAndViewsReEmit() {
        serveDatabase("demo", 2, "v2")
        // The server reports product version 2, which makes the first check fetch demo version 2.
        server.productVersion = 2
        val ctrl = build("update")
        val values = CopyOnWriteArrayList<List<String>>()
        ctrl.getServiceById(DemoView::class.java).values().subscribe { values.add(it) }
        drain()
        assertEquals(listOf("v2"), values.last())

        serveDatabase("demo", 3, "v3")
        server.productVersion = 3
        // A forced check starts at once and returns true.
        assertTrue(ctrl.checkUpdate(true))
        drain()
        assertEquals(listOf("v3"), values.last())
        assertEquals("update" to 3, ctrl.productVersion())
        // Only one demo database remains, and it is the one for version 3.
        assertEquals(listOf(true), context.databaseList().filter { it.contains("demo@") }.map { it.endsWith("demo@3") })
    }

    @Test
    fun requestKeysAndRequestConfigFetchSignedConfigFiles() {
        // A gzipped payload and a zipped one are served as configs "note" and "pages".
        File(configs, "note.cfg").writeBytes(SignedConfigs.file("note", 4, 2, SignedConfigs.gzip("hello".toByteArray())))
        File(configs, "pages.cfg").writeBytes(SignedConfigs.file("pages", 2, 3, SignedConfigs.zip(mapOf("index.html" to "hi"))))
        val ctrl = build("fetch")
        drain()

        assertTrue(ctrl.requestKeys(listOf("note")))
        ctrl.requestConfig("pages")
        drain()
        val note = ctrl.getConfigTrace("note")
        assertEquals(ConfigState.FETCHED to 4, note.state to note.configVersion)
        // A gzip config is stored unpacked as a single file.
        assertEquals("hello", File(note.configPath).readText())
        // A zip config is stored as a directory holding its entries.
        assertEquals("hi", File(ctrl.getConfigTrace("pages").configPath, "index.html").readText())
    }

    @Test
    fun aConfigFailingItsSignatureIsNotStoredAndTheProductVersionStays() {
        val database = SignedConfigs.gzippedDatabase(listOf(mapOf("data1" to "v2")))
        // The signature is made over unrelated bytes, so it does not match the payload.
        File(configs, "demo.cfg").writeBytes(SignedConfigs.file("demo", 2, 1, database, SignedConfigs.sign(ByteArray(1))))
        server.productVersion = 2
        val ctrl = build("badsign")
        drain()
        assertEquals(ConfigState.FAILED, ctrl.getConfigTrace("demo").state)
        // Because the config failed, the product version stays at 0.
        assertEquals("badsign" to 0, ctrl.productVersion())
    }

    @Test
    fun eachConfigOfACheckReachesTheStatisticHandler() {
        val events = CopyOnWriteArrayList<String>()
        val ctrl = builder("events")
            .setEnvSpec(object : ConfigParser {
                override fun configInfo(service: Class<*>) = (if (service == SaleView::class.java) "sale" else "demo") to 1
            }, DemoView::class.java, SaleView::class.java)
            .setStatisticHandler(object : StatisticHandler {
                override fun recordCustomEvent(context: Context, code: Int, categoryId: String, eventId: String, map: Map<String, String>) {
                    // Each event is recorded as code, config id, version, type and result, so one
                    // string shows everything the test checks.
                    events.add("$code ${map["config_code"]}@${map["version"]}.${map["type"]} ${map["result"]}")
                }
            }, 100)
            .build(context)
        drain()
        // No configs are on the server yet, so the first check reports no config events.
        assertEquals(emptyList<String>(), events)

        serveDatabase("demo", 2, "v2")
        val database = SignedConfigs.gzippedDatabase(listOf(mapOf("data1" to "s3")))
        File(configs, "sale.cfg").writeBytes(SignedConfigs.file("sale", 3, 1, database, SignedConfigs.sign(ByteArray(1))))
        assertTrue(ctrl.checkUpdate(true))
        drain()
        // demo succeeds and sale fails its signature; both arrive as code 20246, and sorting makes
        // the order of arrival irrelevant.
        assertEquals(listOf("20246 demo@2.1 true", "20246 sale@3.1 false"), events.sorted())
    }

    @Test
    fun requestKeysLeavesTheProductVersionToACheckOfTheTrackedConfigs() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetworkInfo
        // With no active network the build's first check does not run, so nothing is tracked until
        // the network is restored.
        shadowOf(manager).setActiveNetworkInfo(null)
        val ctrl = build("keys")
        drain()
        shadowOf(manager).setActiveNetworkInfo(network)
        serveDatabase("demo", 1, "v1")
        serveDatabase("coupon", 1, "c1")
        server.productVersion = 22

        // requestKeys fetches only coupon, leaving the product version at 0 although the server
        // reports 22.
        assertTrue(ctrl.requestKeys(listOf("coupon")))
        drain()
        assertEquals(ConfigState.FETCHED to 1, ctrl.getConfigTrace("coupon").let { it.state to it.configVersion })
        assertEquals("keys" to 0, ctrl.productVersion())

        // Notifying version 22 runs a check of the tracked configs, which fetches demo version 1
        // and records product version 22.
        ctrl.notifyUpdate(22)
        drain()
        assertEquals(1, ctrl.getConfigTrace("demo").configVersion)
        assertEquals("keys" to 22, ctrl.productVersion())
    }

    @Test
    fun checkUpdateWaits120sAfterARequestUnlessForced() {
        serveDatabase("demo", 1, "v1")
        val ctrl = build("throttle")
        drain()
        val notices = CopyOnWriteArrayList<Int>()
        // Each state change is recorded by its scheduler's msgIndex.
        ctrl.getHandlerSender().register(object : StateHandler {
            override fun onStateChanged(scheduler: NotifyScheduler, result: SenderResult) {
                notices.add(scheduler.msgIndex)
            }
        })
        val asked = server.requests.size

        // The build's check counts as a recent request, so an unforced check is refused.
        assertFalse(ctrl.checkUpdate(false))
        assertTrue(ctrl.checkUpdate(true))
        drain()
        // The refused check and the forced one each produce notices, recorded in this order.
        assertEquals(listOf(1, 100, 1), notices)
        // Only the forced check reaches the server: exactly one more request.
        assertEquals(asked + 1, server.requests.size)
    }

    @Test
    fun notifyUpdateChecksANewerProductVersionOnceIn90s() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val network = manager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val ctrl = build("notify")
        drain()
        connectivity.setActiveNetworkInfo(network)
        serveDatabase("demo", 1, "v1")
        server.productVersion = 5

        // 0 is not newer than the stored product version, so only the notice of 5 checks, making
        // the single request.
        ctrl.notifyUpdate(0)
        ctrl.notifyUpdate(5)
        drain()
        assertEquals(1, server.requests.size)
        assertEquals("notify" to 5, ctrl.productVersion())

        server.productVersion = 6
        // A newer version within 90 s of the last check does not ask the server again, so the
        // count stays at 1.
        ctrl.notifyUpdate(6)
        drain()
        assertEquals(1, server.requests.size)
    }
}
