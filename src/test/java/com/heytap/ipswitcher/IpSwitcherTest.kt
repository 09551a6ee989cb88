/*
 * Exercises the IP switcher on a HeyCenter under Robolectric, with a local config server serving
 * an "ip_strategy" config. setUp writes version 1 of that config as a gzipped database of host and
 * strategy rows and starts the server. Each test builds a controller on that server with its own
 * product id and initializes the switcher with it, after which lookups through the centre follow
 * the rules. The tests cover strategies and ttl, moving failed addresses to the back, and hosts
 * without a rule or without addresses.
 */
package com.heytap.ipswitcher

import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.NetworkEvent
import com.heytap.common.event.EventCall
import com.heytap.common.iinterface.DnsService
import com.heytap.configserver.ConfigServer
import com.heytap.ipswitcher.config.IpSwitcherConfig
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.ConfigEnvironment
import com.heytap.nearx.tangramconfig.SignedConfigs
import com.heytap.nearx.tangramconfig.api.ConfigParser
import com.heytap.nearx.tangramconfig.impl.DefaultAreaHost
import com.heytap.nearx.taphttp.core.HeyCenter
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.httpdns.IpInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The IP switcher on a centre, with strategies from the config server stand-in. */
@RunWith(RobolectricTestRunner::class)
class IpSwitcherTest {

    /**
     * A new folder for each test, removed afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val center = HeyCenter(RuntimeEnvironment.getApplication(), Logger(LogLevel.LEVEL_VERBOSE))
    /**
     * The switcher's interceptors join this centre's lookup chain here, so every lookup in these
     * tests passes through them, before and after initialize.
     */
    private val switcher = IpSwitcher.create().apply { registerInterceptors(center) }
    private lateinit var server: ConfigServer

    @Before
    fun setUp() {
        val configs = folder.newFolder("configs")
        // config "ip_strategy", version 1: rows of host (data1) and strategy (data2)
        val rules = listOf("localhost" to "ipv6_only", "127.0.0.1" to "ipv4_only")
        File(configs, "ip_strategy@1.1").writeBytes(
            SignedConfigs.gzippedDatabase(rules.map { mapOf("data1" to it.first, "data2" to it.second) })
        )
        // start returns the running server, and its url becomes the controllers' area host.
        server = ConfigServer(configs).start()
    }

    @After
    fun tearDown() = server.close()

    private fun initialize(productId: String) {
        val ctrl = CloudConfigCtrl.Builder()
            .setProductId(productId)
            .setEnv(ConfigEnvironment.TEST)
            .setAreaHost(DefaultAreaHost(server.url))
            .setEnvSpec(object : ConfigParser {
                // Maps IpSwitcherConfig to the config "ip_strategy" with the version number -1 as
                // given.
                override fun configInfo(service: Class<*>) = "ip_strategy" to -1
            }, IpSwitcherConfig::class.java)
            .build(RuntimeEnvironment.getApplication())
        // Rules take effect only some time after this call, which is why the first test polls.
        switcher.initialize(ctrl, center, productId)
    }

    /**
     * The !! requires every record to carry an InetAddress.
     */
    private fun ips(host: String) = center.lookup(host).ipInfoList().map { it.inetAddress!!.hostAddress }

    @Test
    fun lookupsFollowTheHostStrategyFromCloudConfig() {
        // Before initialize every host gets "default": the resolved addresses, ttl 100.
        center.lookup("localhost").run {
            assertEquals(100, ttl)
            // With no DnsService component, the system resolver answers localhost with 127.0.0.1.
            assertEquals(listOf("127.0.0.1"), ipInfoList().map { it.inetAddress!!.hostAddress })
        }

        initialize("ipswitcher-rules")
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms, for up to 10 s, until localhost yields no address, which shows that
        // the ipv6_only rule has arrived; after the deadline, the asserts below fail instead.
        while (ips("localhost").isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        // ipv6_only leaves localhost no address: the result is empty, with ttl 120.
        center.lookup("localhost").run {
            assertEquals(emptyList<IpInfo>(), ipInfoList())
            assertEquals(120, ttl)
        }
        // The ipv4_only rule keeps the one IPv4 address, and the ttl stays 100.
        center.lookup("127.0.0.1").run {
            assertEquals(100, ttl)
            assertEquals(InetAddress.getByName("127.0.0.1"), ipInfoList().single().inetAddress)
        }
    }

    @Test
    fun aFailedConnectionMovesItsAddressBehindTheOthers() {
        val resolved = listOf("127.0.0.1", "127.0.0.2", "::1")
        // From here on this component replaces the system resolver and answers every host with two
        // IPv4 records and one IPv6 record.
        center.regComponent(DnsService::class.java, object : DnsService {
            override fun lookup(host: String) = resolved.map { ip ->
                IpInfo(host = host, ip = ip).apply {
                    inetAddressList = CopyOnWriteArrayList(listOf(InetAddress.getByName(ip)))
                }
            }
        })
        initialize("ipswitcher-failed")
        val call = object : EventCall {}
        // ignored: no arguments, and an argument that is no socket address
        center.dispatchNetworkEvent(NetworkEvent.CONNECTION_FAILED, call)
        center.dispatchNetworkEvent(NetworkEvent.CONNECTION_FAILED, call, "127.0.0.2")
        // Only this event counts, because its argument is a socket address; it names 127.0.0.1.
        center.dispatchNetworkEvent(NetworkEvent.CONNECTION_FAILED, call, InetSocketAddress("127.0.0.1", 80))

        val firsts = mutableSetOf<String>()
        repeat(30) {
            val order = center.lookup("multi.test").ipInfoList().map { it.ip }
            assertEquals(resolved.toSet(), order.toSet())
            assertEquals("127.0.0.1", order.last())
            firsts.add(order.first())
        }
        assertEquals(setOf("127.0.0.2", "::1"), firsts)
    }

    @Test
    fun aHostWithoutRuleOrWithoutAddressesGetsTtl120() {
        initialize("ipswitcher-paths")
        // no rule: the strategy is empty, the addresses stay as resolved
        center.lookup("::1").run {
            assertEquals(120, ttl)
            assertEquals(InetAddress.getByName("::1"), ipInfoList().single().inetAddress)
        }
        // The centre uses this empty list as it is, with no system fallback, so the switcher sees
        // no addresses.
        center.regComponent(DnsService::class.java, object : DnsService {
            override fun lookup(host: String) = emptyList<IpInfo>()
        })
        center.lookup("127.0.0.1").run {
            assertTrue(ipInfoList().isEmpty())
            assertEquals(120, ttl)
        }
    }
}
