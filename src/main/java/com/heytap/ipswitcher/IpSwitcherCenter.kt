/*
 * Connects the network stack to an IP strategy store. initialize registers this object for network
 * events, builds and starts the store for the product ID, and creates the statistics reporter.
 * registerInterceptors adds a StrategyInterceptor, which asks this class for each host's strategy
 * and each IP's weight. Connection failures come back through onEvent and go to the store as
 * failure reports. Until initialize runs, lookups get the default sorter and zero weights.
 */
package com.heytap.ipswitcher

import com.heytap.common.NetworkEvent
import com.heytap.common.event.EventCall
import com.heytap.common.event.NetworkEventListener
import com.heytap.ipswitcher.config.IpStrategyConfig
import com.heytap.ipswitcher.sort.AddressSorter
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import java.net.InetSocketAddress

/**
 * 功能说明:
 *  新 IP 切换策略中心
 */
internal class IpSwitcherCenter : NetworkEventListener, IpSwitcher {

    /**
     * Volatile, so event and lookup callbacks see the store assigned in initialize; it stays null
     * before that.
     */
    @Volatile
    private var storeV2: IpSwitcher.IpStrategyStore? = null

    @Volatile
    var statistics: IpStatistics? = null
        private set

    override fun onEvent(event: NetworkEvent, call: EventCall, vararg res: Any?) {
        // Only CONNECTION_FAILED is handled, and only when its first argument is an
        // InetSocketAddress; anything else is ignored.
        if (res.isNotEmpty()) {
            when (event) {
                NetworkEvent.CONNECTION_FAILED -> {
                    val address = res[0]
                    if (address is InetSocketAddress) {
                        // An address with no resolved InetAddress becomes an empty string, which
                        // is still passed to reportFailure.
                        val addr = address.address?.hostAddress ?: ""
                        storeV2?.reportFailure(addr)
                        statistics?.run {
                            val name = address.address?.hostName ?: ""
                            report(
                                "10002",
                                "host" to name,
                                "address" to addr
                            )
                        }
                    }
                }
                else -> {}
            }
        }
    }

    override fun initialize(ctrl: CloudConfigCtrl, heytapCenter: HeyCenter, productId: String) {
        // Registration happens before the store exists, so a failure event arriving in between is
        // dropped by the null-safe call below.
        heytapCenter.registerEvent(this)
        this.storeV2 = IpStrategyConfig.create(productId, heytapCenter, ctrl).apply { start() }
        val callback = heytapCenter.getComponent(StatisticCallback::class.java)
        statistics = IpStatistics(
            context = heytapCenter.context,
            appCode = HttpStatHelper.APP_CODE,
            callback = callback,
            logger = heytapCenter.logger
        )
    }

    override fun registerInterceptors(heytapCenter: HeyCenter) {
        heytapCenter.addLookupInterceptors(
            StrategyInterceptor(this, heytapCenter.logger)
        )
    }

    /**
     * An empty IP weighs 0 without asking the store, and so does every IP while no store is set.
     */
    fun getHostWeight(ip: String): Int {
        if (ip.isEmpty()) {
            return 0
        }

        return storeV2?.getWeight(ip) ?: 0
    }

    /**
     * overflowLocal is always false here; with no store the sorter's DEFAULT strategy is returned.
     */
    fun getStrategy(hostName: String): String {
        return storeV2?.getStrategy(hostName, false) ?: AddressSorter.DEFAULT
    }

}
