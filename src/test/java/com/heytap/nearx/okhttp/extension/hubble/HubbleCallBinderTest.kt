/*
 * Drives HubbleCallBinder end to end through TestClient. A cloud config row of "true" switches
 * hubble on, each call writes rows into HubbleDao, and a push is made once the stored last-push
 * time is an interval old. A second test feeds an unresolved socket address straight to the
 * binder. Because WeakNetDetectManager and HubbleDao are shared, teardown turns hubble off and
 * closes the database.
 */
package com.heytap.nearx.okhttp.extension.hubble

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.TestClient
import com.heytap.nearx.okhttp.extension.hubble.cloudconfig.HubbleConfigLogic
import com.heytap.nearx.okhttp.extension.hubble.cloudconfig.HubbleConfigService
import com.heytap.nearx.okhttp.extension.hubble.weaknet.WeakNetDetectManager
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class HubbleCallBinderTest {

    private val logger = Logger()
    private val client = TestClient()

    @After
    fun close() {
        // The manager is a shared instance, so the hubble switch is reset here to keep it from
        // leaking into other tests.
        WeakNetDetectManager.getInstance(logger)!!.setHubbleOpen(false)
        HubbleDao.close()
        client.close()
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), and returns the first non-null value;
     * otherwise it fails with "timed out".
     */
    private fun <T : Any> await(get: () -> T?): T {
        repeat(100) { get()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    @Test
    fun storesEachDestinationsFiguresAndPushesThemWhenDue() {
        client.heyCenter.regComponent(HttpStatHelper::class.java, client.statHelper)
        // The service reads config "HubbleConfig", whose one row "true" is what turns hubble on.
        val ctrl = client.cloudConfig("hubble", mapOf(HubbleConfigService::class.java to "HubbleConfig"),
            mapOf("HubbleConfig" to listOf(listOf("true"))))
        HubbleConfigLogic().setCloudConfigCtrl(ctrl, client.heyCenter)
        // The config arrives asynchronously, so the test waits until the switch reads true before
        // fetching the database.
        await { WeakNetDetectManager.getInstance(logger)!!.isHubbleOpen().takeIf { it } }
        val dao = HubbleDao.getDataBase(logger)!!

        client.run("https://hubble.example.com/", "127.0.0.3")
        // Both rows of the call (its DNS and its connection) are written before the clock is moved.
        val row = await { dao.getAllHubbleList().takeIf { it.size == 2 }?.firstOrNull { it.dest_ip == "127.0.0.3" } }
        // One call produces one attempt and one success for each of connect, header and call on
        // the row for the destination IP.
        assertEquals(listOf(1, 1, 1, 1, 1, 1), row.run { listOf(connect_cnt, connect_suc_cnt, header_cnt, header_suc_cnt, call_cnt, call_suc_cnt) })

        // The first write started the push clock; once an interval has passed, the next write pushes.
        client.heyCenter.context.getSharedPreferences(HubbleDaoCheckStrategy.PREFS, Context.MODE_PRIVATE).edit()
            .putLong(HubbleDaoCheckStrategy.KEY_LAST_PUSH, System.currentTimeMillis() - HubbleDaoCheckStrategy.PUSH_INTERVAL).commit()
        client.run("https://hubble.example.com/", "127.0.0.3")
        // The push sends one EVENT_HUBBLE event per stored row, here the two rows of the first
        // call, both for this host.
        val pushed = await { client.callback.of(HubbleDaoCheckStrategy.EVENT_HUBBLE).takeIf { it.size == 2 } }
        assertEquals(listOf("hubble.example.com", "hubble.example.com"), pushed.map { it["host"] })
        // The second call's other row is written after the push.
        await { dao.getAllHubbleList().takeIf { it.size == 1 } }
    }

    @Test
    fun countsAConnectToAnUnresolvedAddress() {
        // A route through a SOCKS proxy leaves its socket address unresolved.
        HubbleCallBinder(client.statHelper).onConnectStart(client.newCall("https://socks.example.com/"),
            InetSocketAddress.createUnresolved("socks.example.com", 443))
        // `single` also asserts that exactly one cached entity exists for this host.
        val entity = HubbleCache.getCache().values.single { it.host == "socks.example.com" }
        // With no resolved InetAddress, the destination IP is stored as the text "null", yet the
        // connect is still counted.
        assertEquals(listOf("null", 1), listOf(entity.dest_ip, entity.connect_cnt))
        // HubbleCache is static, so the entity is removed to keep later tests from seeing it.
        HubbleCache.getCache().remove(entity.key)
    }
}
