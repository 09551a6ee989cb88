package com.heytap.nearx.taphttp.statitics.bean

/**
 * One call's statistics: common, HTTP and QUIC figures. bodyException is set once the headers of
 * the final response arrived, so a failure after it is a failure of the body.
 */
class CallStat(host: String, path: String, networkType: String) {
    private val commonStat = CommonStat(host, path, networkType)
    private val httpStat = HttpStat()
    private val quicStat = QuicStat()
    private var bodyException = false

    fun getCommonStat() = commonStat
    fun getHttpStat() = httpStat
    fun getQuicStat() = quicStat

    fun getBodyException() = bodyException
    fun setBodyException(bodyException: Boolean) {
        this.bodyException = bodyException
    }
}
