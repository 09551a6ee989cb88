package com.heytap.weaknetdetect.httpCall

import com.heytap.weaknetdetect.WeakNetDetectHelper

/**
 * Stand-in for the maker's weak-network detection library (com.heytap.weaknetdetect): scores the
 * calls it is given in windows of [WINDOW] calls. Each full window gives one verdict to the
 * registered track: the success shares of calls, DNS and connects, the mean connect time, RTT and
 * loss (unknown losses left out), a score from 0 to 100 and "weak" = 1.0 when the score is below
 * [WEAK_SCORE]. Calls given before the library is initialised are ignored.
 */
object HttpCall {
    const val WINDOW = 10
    const val WEAK_SCORE = 60.0

    private val window = ArrayList<HttpCallData>()

    @JvmStatic
    fun setHttpCallScore(data: HttpCallData) {
        if (!WeakNetDetectHelper.getIsInit()) return
        val full = synchronized(window) {
            window.add(data)
            if (window.size < WINDOW) return
            ArrayList(window).also { window.clear() }
        }
        WeakNetDetectHelper.track?.detectResultTrack(verdict(full))
    }

    internal fun reset() {
        synchronized(window) { window.clear() }
    }

    private fun verdict(calls: List<HttpCallData>): MutableMap<String, Double> {
        val callRate = calls.count { it.callSuccess } / calls.size.toDouble()
        val dnsRate = calls.count { it.dnsSuccess } / calls.size.toDouble()
        val connectRate = calls.count { it.connectSuccess } / calls.size.toDouble()
        val connectCost = calls.map { it.connectCostTime }.average()
        val rtt = calls.map { it.rtt }.average()
        val losses = calls.map { it.lossRate }.filter { it >= 0 }
        val lossRate = if (losses.isEmpty()) 0.0 else losses.average()
        // Successes weigh most; every 100 ms of mean connect time or RTT costs a point, loss up to 30.
        val score = (100 * (0.5 * callRate + 0.25 * dnsRate + 0.25 * connectRate) -
                (connectCost + rtt) / 100 - 30 * lossRate).coerceIn(0.0, 100.0)
        return mutableMapOf(
            "callSuccessRate" to callRate,
            "dnsSuccessRate" to dnsRate,
            "connectSuccessRate" to connectRate,
            "connectCostTime" to connectCost,
            "rtt" to rtt,
            "lossRate" to lossRate,
            "score" to score,
            "weak" to if (score < WEAK_SCORE) 1.0 else 0.0
        )
    }
}
