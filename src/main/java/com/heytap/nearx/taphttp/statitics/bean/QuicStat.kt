/*
 * A mutable holder of one call's QUIC figures, each zero, empty or false until set. The helper
 * reads them into the QUIC event. quicStartTime is kept and read only through its accessors and is
 * not one of the event's fields.
 */
package com.heytap.nearx.taphttp.statitics.bean

/**
 * Phase times (ms) of the current leg over QUIC (HTTP_3), its RTT, the domain it resolved, the QUIC
 * errors and whether its headers arrived.
 */
class QuicStat {
    private var quicStartTime = 0L
    private var quicDnsTime = 0L
    private var quicConnectTime = 0L
    private var quicHeaderTime = 0L
    private var quicBodyTime = 0L
    /**
     * The RTT is an Int, unlike the Long phase times.
     */
    private var quicRtt = 0
    private var quicDomain = ""
    private var quicHeaderSuccess = false
    /**
     * Handed out live by getQuicErrorMessage; the helper appends errors here while the call's
     * protocol is HTTP_3, and the event joins them with semicolons.
     */
    private val quicErrorMessage = ArrayList<String>()

    fun getQuicStartTime() = quicStartTime
    fun setQuicStartTime(time: Long) {
        quicStartTime = time
    }

    fun getQuicDnsTime() = quicDnsTime
    fun setQuicDnsTime(time: Long) {
        quicDnsTime = time
    }

    fun getQuicConnectTime() = quicConnectTime
    fun setQuicConnectTime(time: Long) {
        quicConnectTime = time
    }

    fun getQuicHeaderTime() = quicHeaderTime
    fun setQuicHeaderTime(time: Long) {
        quicHeaderTime = time
    }

    fun getQuicBodyTime() = quicBodyTime
    fun setQuicBodyTime(time: Long) {
        quicBodyTime = time
    }

    fun getQuicRtt() = quicRtt
    fun setQuicRtt(rtt: Int) {
        quicRtt = rtt
    }

    fun getQuicDomain() = quicDomain
    fun setQuicDomain(domain: String) {
        quicDomain = domain
    }

    fun isQuicHeaderSuccess() = quicHeaderSuccess
    fun setQuicHeaderSuccess(success: Boolean) {
        quicHeaderSuccess = success
    }

    fun getQuicErrorMessage(): MutableList<String> = quicErrorMessage
}
