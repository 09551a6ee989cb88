package com.heytap.nearx.okhttp.extension.hubble

import com.heytap.annotation.Keep

/**
 * One destination's figures (host, IP, ISP, network and method, hashed into key): counts and total
 * times of DNS, connect, header and call phases, with cumulative time buckets. A *_min_tm of 0 means
 * unset. Stored by field name, one row per key.
 */
@Keep
class HubbleEntity {
    var key: String = ""
    var network_type: String = ""
    var isp: String = ""
    var method: String = ""
    var dest_ip: String = ""
    var host: String = ""

    var dns_cnt: Int = 0
    var dns_fail_cnt: Int = 0
    var dns_suc_cnt: Int = 0
    var dns_tm: Long = 0
    var dns_max_tm: Long = 0
    var dns_min_tm: Long = 0

    var connect_cnt: Int = 0
    var connect_fail_cnt: Int = 0
    var connect_suc_cnt: Int = 0
    var connect_session_cnt: Int = 0
    var connect_tm: Long = 0
    var connect_max_tm: Long = 0
    var connect_min_tm: Long = 0
    var connect_300ms_cnt: Int = 0
    var connect_500ms_cnt: Int = 0
    var connect_1s_cnt: Int = 0
    var connect_3s_cnt: Int = 0

    var header_cnt: Int = 0
    var header_suc_cnt: Int = 0
    var header_tm: Long = 0

    var call_cnt: Int = 0
    var call_suc_cnt: Int = 0
    var call_tm: Long = 0
    var call_300ms_cnt: Int = 0
    var call_500ms_cnt: Int = 0
    var call_1s_cnt: Int = 0
    var call_3s_cnt: Int = 0

    /** Every stored field by name, as a statistics event carries it. */
    fun toMap(): Map<String, String> = javaClass.declaredFields
        .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        .associate { it.isAccessible = true; it.name to it.get(this).toString() }
}
