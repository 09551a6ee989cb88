package com.heytap.ipswitcher.config

import com.heytap.ipswitcher.IpSwitcher
import com.heytap.ipswitcher.sort.AddressSorter
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.concurrent.ConcurrentHashMap

/**
 * The IP strategy store of a product: each host's strategy from the IpSwitcherConfig cloud config,
 * and each address's weight, which drops to 0 once a connection to it has failed.
 */
class IpStrategyConfig private constructor(
    private val productId: String,
    private val heyCenter: HeyCenter,
    private val ctrl: CloudConfigCtrl
) : IpSwitcher.IpStrategyStore {

    companion object {
        /** The weight of an address with no failure. */
        const val DEFAULT_WEIGHT = 100

        fun create(productId: String, heyCenter: HeyCenter, ctrl: CloudConfigCtrl) =
            IpStrategyConfig(productId, heyCenter, ctrl)
    }

    @Volatile
    private var strategies: Map<String, String> = emptyMap()

    private val failed = ConcurrentHashMap.newKeySet<String>()

    /**
     * Subscribes to the cloud config; each update replaces every host's strategy.
     */
    fun start() {
        ctrl.getServiceById(IpSwitcherConfig::class.java).strategyOb.subscribe { list ->
            heyCenter.logger.debug("IpStrategy($productId)", "strategies updated: $list")
            strategies = list.associate { it.host to it.strategy }
        }
    }

    /**
     * A host without a rule gets "" (unknown), or "default" when [overflowLocal] is set.
     */
    override fun getStrategy(host: String, overflowLocal: Boolean): String =
        strategies[host] ?: if (overflowLocal) AddressSorter.DEFAULT else ""

    override fun getWeight(address: String): Int = if (address in failed) 0 else DEFAULT_WEIGHT

    override fun reportFailure(address: String) {
        failed.add(address)
    }
}
