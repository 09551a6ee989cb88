package com.heytap.ipswitcher

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * Call initialize before lookups run. Until then the interceptor gets the strategy "default" and a
 * weight of 0 for every address.
 */
interface IpSwitcher {

    /**
     * 新的 IP 策略服务
     */
    interface IpStrategyStore {

        /**
         * 获取此域名对应的策略
         * @param host String
         * @param overflowLocal Boolean
         * @return String
         */
        fun getStrategy(host: String, overflowLocal: Boolean): String

        /**
         * 获取此 IP 的的权重
         * @param address 资源地址
         * @return Int
         */
        fun getWeight(address: String): Int

        /**
         * 上报失败状态
         * @param address 资源地址
         */
        fun reportFailure(address: String)
    }

    /**
     * Each create call returns a new IpSwitcherCenter with no store and no statistics until
     * initialize is called on it.
     */
    companion object IpSwitcherFactory {
        fun create(): IpSwitcher {
            return IpSwitcherCenter()
        }
    }

    /**
     * 初始化 IP 切换模块，传入的 productId 将决定了 IpStrategyStore 切换的业务逻辑
     * @param ctrl 云控模块
     * @param heytapCenter 自定义网络栈
     * @param productId 产品 ID
     */
    fun initialize(ctrl: CloudConfigCtrl, heytapCenter: HeyCenter, productId: String)

    /**
     * 注册新 IP 策略的拦截器
     * @param heytapCenter HeyCenter
     */
    fun registerInterceptors(heytapCenter: HeyCenter)

}
