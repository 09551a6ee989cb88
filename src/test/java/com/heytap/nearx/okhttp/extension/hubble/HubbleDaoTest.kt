/*
 * Checks that HubbleDao merges two updates with the same key into one row. Counts and call times
 * are summed, the maximum is kept for the max field and the minimum for the min field. Each test
 * turns the hubble switch on, opens the database with a fresh TestClient context and closes it
 * afterwards.
 */
package com.heytap.nearx.okhttp.extension.hubble

import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.TestClient
import com.heytap.nearx.okhttp.extension.hubble.weaknet.WeakNetDetectManager
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HubbleDaoTest {

    private val logger = Logger()
    private lateinit var dao: HubbleDao

    @Before
    fun open() {
        val heyCenter = TestClient().heyCenter
        // The switch is set on before the database is fetched and given its context.
        WeakNetDetectManager.getInstance(logger)!!.setHubbleOpen(true)
        dao = HubbleDao.getDataBase(logger)!!
        dao.initContext(heyCenter.context, heyCenter, HttpStatConfig())
    }

    @After
    fun close() {
        WeakNetDetectManager.getInstance(logger)!!.setHubbleOpen(false)
        HubbleDao.close()
    }

    @Test
    fun mergesTheRowsOfOneKey() {
        dao.updateHubbleEntity(HubbleEntity().apply {
            // The key contains a single quote, so the row must still be written and matched by
            // that exact key.
            key = "dest'1"; host = "a.example.com"; dns_cnt = 3; dns_max_tm = 120; dns_min_tm = 40; call_tm = 500
        })
        dao.updateHubbleEntity(HubbleEntity().apply {
            key = "dest'1"; host = "a.example.com"; dns_cnt = 1; dns_max_tm = 200; dns_min_tm = 30; call_tm = 700
        })

        val row = dao.getAllHubbleList().single()
        assertEquals(listOf("dest'1", "a.example.com"), listOf(row.key, row.host))
        // Worked merge: dns_cnt 3 + 1 = 4, dns_max_tm max(120, 200) = 200, dns_min_tm min(40, 30)
        // = 30, call_tm 500 + 700 = 1200.
        assertEquals(listOf(4L, 200L, 30L, 1200L), row.run { listOf(dns_cnt.toLong(), dns_max_tm, dns_min_tm, call_tm) })
    }
}
