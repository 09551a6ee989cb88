package com.heytap.nearx.taphttp.statitics.bean

/**
 * Phase times (ms) of an HTTP call, one entry per leg (a redirect starts a new one), the repeated
 * phases of each connection attempt (ExtraTime's text) and the response body time.
 */
class HttpStat {
    private val dnsTimes = ArrayList<Long>()
    private val connectTimes = ArrayList<Long>()
    private val tlsTimes = ArrayList<Long>()
    private val requestTimes = ArrayList<Long>()
    private val responseHeaderTimes = ArrayList<Long>()
    private val extraTimes = ArrayList<String>()
    private var bodyTime = 0L

    fun getDnsTimes(): MutableList<Long> = dnsTimes
    fun getConnectTimes(): MutableList<Long> = connectTimes
    fun getTlsTimes(): MutableList<Long> = tlsTimes
    fun getRequestTimes(): MutableList<Long> = requestTimes
    fun getResponseHeaderTimes(): MutableList<Long> = responseHeaderTimes
    fun getExtraTimes(): MutableList<String> = extraTimes

    fun getBodyTime() = bodyTime
    fun setBodyTime(time: Long) {
        bodyTime = time
    }
}
