/*
 * Resolves hosts through a cache in HttpDnsDatabase: stored addresses that have not expired are
 * returned first, and only an empty answer leads to a system lookup, whose results are saved for
 * 300 seconds. start prunes expired rows, and each lookup wraps its addresses as HTTP DNS IpInfo
 * records.
 */
package com.heytap.httpdns

import android.content.SharedPreferences
import com.heytap.common.iinterface.DnsService
import com.heytap.httpdns.env.HttpDnsRequestEnv
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.trace.AppTraceWrapper
import okhttp3.httpdns.IpInfo
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService

/**
 * The centre's DNS: answers a host from the addresses stored in [database] while they live, and
 * otherwise resolves it and stores the answer for [TTL] seconds.
 */
class HttpDnsManager(
    private val heyCenter: HeyCenter,
    private val env: HttpDnsRequestEnv,
    httpDnsConfig: HttpDnsConfig,
    extDnsConf: ExtDnsConfig,
    private val database: HttpDnsDatabase,
    sp: SharedPreferences,
    trace: AppTraceWrapper?,
    executor: ExecutorService
) : DnsService {

    /**
     * Drops the stored addresses that have expired.
     */
    fun start() {
        database.deleteExpired(System.currentTimeMillis())
    }

    override fun lookup(host: String): List<IpInfo> {
        val now = System.currentTimeMillis()
        var ips = database.queryIps(host, now)
        if (ips.isEmpty()) {
            // An unresolvable host throws UnknownHostException out of lookup, and nothing is
            // stored.
            ips = InetAddress.getAllByName(host).map { it.hostAddress!! }
            // TTL is in seconds and the expiry is in milliseconds, so a lookup at now = 1,000,000
            // stores an expiry of 1,300,000.
            database.saveIps(host, ips, now + TTL * 1000)
        }
        heyCenter.logger.debug(TAG, "lookup $host in ${env.env}: $ips")
        return ips.map { ip ->
            IpInfo(host = host, dnsType = DNS_TYPE, ttl = TTL, ip = ip).apply {
                // Each ip is already a literal, so getByName parses it without a further lookup.
                inetAddress = InetAddress.getByName(ip)
                inetAddressList = CopyOnWriteArrayList(listOf(inetAddress))
            }
        }
    }

    companion object {
        private const val TAG = "HttpDnsManager"
        private const val TTL = 300L
        private const val DNS_TYPE = 1
    }
}
