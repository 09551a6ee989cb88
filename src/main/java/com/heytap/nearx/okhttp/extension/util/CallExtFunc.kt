package com.heytap.nearx.okhttp.extension.util

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.NetType
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import java.util.WeakHashMap

/**
 * Per-call values, held as long as the call is: its statistics, the moments of its events, and what
 * the client records while it connects.
 */
object CallExtFunc {

    private class CallExt {
        @Volatile var callStat: CallStat? = null
        val timeStat = TimeStat()
        @Volatile var quicRtt: Int? = null
        @Volatile var connectRouteType: Int? = null
        @Volatile var networkType: NetType? = null
    }

    private val exts = WeakHashMap<Call, CallExt>()

    private fun ext(call: Call): CallExt = synchronized(exts) { exts.getOrPut(call) { CallExt() } }

    fun getCallStat(call: Call): CallStat? = ext(call).callStat

    fun setCallStat(call: Call, stat: CallStat) {
        ext(call).callStat = stat
    }

    fun getTimeStat(call: Call): TimeStat? = ext(call).timeStat

    /** The IP of the connection the call last acquired. */
    fun getTargetIp(call: Call): String? = RequestExtFunc.getTargetIp(call.request())

    fun getQuicRtt(call: Call): Int? = ext(call).quicRtt

    fun setQuicRtt(call: Call, rtt: Int) {
        ext(call).quicRtt = rtt
    }

    /** The dnsType of the route being connected, set by the client when it starts a connect. */
    fun getConnectRouteType(call: Call): Int? = ext(call).connectRouteType

    fun setConnectRouteType(call: Call, dnsType: Int?) {
        ext(call).connectRouteType = dnsType
    }

    fun setNetworkType(call: Call, network: NetType) {
        ext(call).networkType = network
    }
}
