// Stands in for okhttp3.httpdns.IpInfo, the address record of the OkHttp fork's DNS module: one
// resolved ip of a host with its DNS metadata, and the InetAddress values a connection uses.
package okhttp3.httpdns

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

class IpInfo(
    var host: String = "",
    var dnsType: Int = 0,
    var ttl: Long = 0,
    var carrier: String = "",
    var ip: String = "",
    var port: Int = 0,
    var weight: Int = 0,
    var dnUnitSet: String = "",
    var failCount: Int = 0,
    var failTime: Long = 0,
    var failMsg: String? = null,
    var expire: Long = 0
) {
    /** The addresses a connection may use, in the order to try them. */
    var inetAddressList: CopyOnWriteArrayList<InetAddress>? = null

    /** The address to try first. */
    var inetAddress: InetAddress? = null

    override fun toString(): String =
        "IpInfo(host=$host, ip=$ip, port=$port, dnsType=$dnsType, ttl=$ttl, weight=$weight, " +
            "failCount=$failCount, inetAddressList=$inetAddressList)"
}
