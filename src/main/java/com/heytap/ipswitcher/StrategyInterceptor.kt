/*
 * Post-processes DNS lookup results. The chain resolves first. The host's strategy from
 * IpSwitcherCenter then picks an AddressSorter, entries are ordered by per-IP weight, and each
 * entry's addresses are narrowed by that sorter. The response is rebuilt with the sorter, the
 * surviving entries and a TTL. An empty strategy or an empty outcome is reported to statistics and
 * gets the fallback TTL.
 */
package com.heytap.ipswitcher

import com.heytap.common.Logger
import com.heytap.common.bean.DnsResult
import com.heytap.common.interceptor.LookupInterceptor
import com.heytap.common.util.WeightRandom
import com.heytap.ipswitcher.sort.AddressSorter
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.httpdns.IpInfo

/**
 * 功能说明:
 *  新的 IP 自动化策略入口
 */
internal class StrategyInterceptor constructor(
    val ipSwitcherCenter: IpSwitcherCenter,
    private val logger: Logger?
) : LookupInterceptor {

    private val tag = "StrategyInterceptor"

    /**
     * TTL used when the strategy is empty or no entry survives filtering; otherwise the TTL is
     * 100.
     */
    private val fallbackTtl = 120

    @Throws(UnknownHostException::class)
    override fun intercept(chain: LookupInterceptor.Chain): DnsResult {
        val request = chain.request()
        // The downstream lookup runs before any strategy work, so this interceptor only reorders
        // and filters what the chain returns.
        val response = chain.proceed(request)

        //获取 IP 策略
        val strategy = ipSwitcherCenter.getStrategy(request.target().host())
        // An empty strategy string counts as unknown: it is reported but still handed to the
        // sorter factory.
        val strategyKnown = if (strategy.isEmpty()) {
            ipSwitcherCenter.statistics?.run {
                report("strategy_unknown", "host" to request.target().host(), "strategy" to strategy)
            }
            false
        } else {
            true
        }


        //构造 IP 分类器
        val classifier = AddressSorter.Factory.create(strategy)

        val strategyMissLog = if (!strategyKnown) {
            ",strategy miss match"
        } else {
            " "
        }

        logger?.debug(
            tag, "the strategy of host ${request.target().host()} " +
                "is $strategy $strategyMissLog"
        )

        // Example: a non-empty strategy with two surviving entries keeps 100; an empty strategy
        // starts at 120.
        var ttl = if (strategyKnown) 100 else fallbackTtl

        var addresses = response.ipInfoList()
        if (!addresses.isNullOrEmpty()) {
            logger?.debug(tag, "before random weight: $addresses")
            //根据权重排序
            WeightRandom.sort(addresses) {
                return@sort ipSwitcherCenter.getHostWeight(it)
            }
            logger?.debug(tag, "after random weight: $addresses")
        } else {
            // With no entries, filtering below also yields nothing, so the later empty-result
            // branch logs and reports as well.
            ttl = fallbackTtl
            logger?.debug(
                tag,
                "unavailable host:${request.target().host()}, cannot get any ip address"
            )
        }
        //根据 IP 优选策略过滤
        addresses = filterByStrategy(addresses, classifier).toList()

        // Reached when the lookup was empty or the sorter left no address in any entry; both cases
        // report strategy_missed.
        if (addresses.isEmpty()) {
            ttl = fallbackTtl
            logger?.debug(
                tag,
                "unavailable host:${request.target().host()}, cannot get any ip address"
            )
            ipSwitcherCenter.statistics?.run {
                report("strategy_missed", "host" to request.target().host(), "strategy" to strategy)
            }
        }

        // The classifier is attached even when the address list is empty.
        return response.newBuilder()
            .ttl(ttl)
            .classifier(classifier)
            .addresses(addresses)
            .build()

    }

    /**
     * 根据 IP 策略，重新构造 IpInfo 的地址列表信息
     * @param addresses List<IpInfo>
     * @param classifier AddressSorter
     * @return List<IpInfo>
     */
    private fun filterByStrategy(
        addresses: List<IpInfo>,
        classifier: AddressSorter
    ): List<IpInfo> {
        // Entries whose address list is null, or whose sort result is null or empty, are dropped.
        // Survivors are copies, so the original IpInfo objects keep their own address lists.
        val ipInfoList = mutableListOf<IpInfo>()
        addresses.forEach { info ->
            info.inetAddressList?.run {
                //获取优选 IP
                classifier.sort(this)?.run {
                    if (this.isNotEmpty()) {
                        //同步重置结果
                        val finalInfo = copyIpInfo(info)
                        finalInfo.inetAddressList = CopyOnWriteArrayList(this)
                        // The entry's primary address becomes the sorter's first choice.
                        finalInfo.inetAddress = this.first()
                        ipInfoList.add(finalInfo)
                    }
                }
            }
        }
        return ipInfoList
    }

    /**
     * Copies only constructor fields; filterByStrategy sets inetAddressList and inetAddress
     * afterwards.
     */
    private fun copyIpInfo(info: IpInfo): IpInfo {
        return IpInfo(
            info.host,
            info.dnsType,
            info.ttl,
            info.carrier,
            info.ip,
            info.port,
            info.weight,
            info.dnUnitSet,
            info.failCount,
            info.failTime,
            info.failMsg,
            info.expire
        )
    }

}
