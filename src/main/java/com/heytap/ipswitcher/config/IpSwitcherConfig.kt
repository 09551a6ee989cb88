package com.heytap.ipswitcher.config

import com.heytap.annotation.Keep
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.api.Observable

/**
 * Cloud config service of the IP switcher; its config id is the centre's IPv6 config code.
 */
interface IpSwitcherConfig {
    val strategyOb: Observable<List<IpStrategyEntity>>
}

/**
 * One host's IP strategy, one of the names of AddressSorter.Factory.
 */
@Keep
data class IpStrategyEntity(
    @FieldIndex(index = 1)
    val host: String = "",
    @FieldIndex(index = 2)
    val strategy: String = ""
)
