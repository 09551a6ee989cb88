package com.heytap.weaknetdetect.httpCall

/**
 * Stand-in for the maker's weak-network detection library: one call's figures. lossRate is -1.0 when
 * unknown, connectCostTime 0 for a reused or 0-RTT connection.
 */
class HttpCallData(
    val callSuccess: Boolean,
    val dnsSuccess: Boolean,
    val connectSuccess: Boolean,
    val connectFailReason: String,
    val connectCostTime: Long,
    val lossRate: Double,
    val rtt: Int
)
