package com.heytap.common.iinterface

import okhttp3.httpdns.IpInfo
import java.net.UnknownHostException

/**
 * The centre's resolving step (HttpDnsManager), which the centre's lookup runs inside its lookup
 * interceptors.
 */
interface DnsService {
    @Throws(UnknownHostException::class)
    fun lookup(host: String): List<IpInfo>
}
