package com.heytap.nearx.okhttp.extension.hubble.weaknet

import android.net.TrafficStats
import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.weaknetdetect.WeakNetSendUtil
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetAppBackRunningEntity
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetAppRunningEntity
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * The process's weak-network judge, set by the cloud configs: the hubble switch ("HubbleConfig"),
 * and the thresholds of the app-running and app-back-running configs (off until they arrive).
 *
 * App running: every sampleCount DNS, connect or header times of one kind give one judgement; a mean
 * from weakRtt on is weak and goes out through sendAppRunningData with the mean and the shares of
 * samples from 200, 300, 400 and 600 ms on.
 * App back running: every sampleCount call outcomes (header successes and failures) give one
 * judgement; a failure share from weakLossRate on is weak and goes out through
 * sendAppBackRunningData with the kind of the last failure. One call at a time measures the received
 * bandwidth (at most once per detectInterval; a detection its call never ended expires after
 * [BANDWIDTH_TIMEOUT] ms); a speed under weakRxSpeed is weak.
 */
class WeakNetDetectManager private constructor(private val logger: Logger) {

    companion object {
        const val TYPE_DNS = 1
        const val TYPE_CONNECT = 2
        const val TYPE_HEADER = 3
        const val TYPE_FAIL_TIMEOUT = 4
        const val TYPE_FAIL_UNKNOWN_HOST = 5
        const val TYPE_FAIL_CONNECT = 6
        const val TYPE_FAIL_OTHER = 7
        const val TYPE_BANDWIDTH = 8

        const val BANDWIDTH_TIMEOUT = 30_000L

        /** Fewer bytes than this in a detection say nothing about the bandwidth. */
        const val MIN_RX_BYTES = 16 * 1024L

        private const val TAG = "WeakNetDetectManager"

        @Volatile
        private var instance: WeakNetDetectManager? = null

        fun getInstance(logger: Logger): WeakNetDetectManager? {
            if (instance == null) {
                synchronized(WeakNetDetectManager::class.java) {
                    if (instance == null) {
                        instance = WeakNetDetectManager(logger)
                    }
                }
            }
            return instance
        }
    }

    @Volatile
    private var hubbleOpen = false

    @Volatile
    private var appRunning: WeakNetAppRunningEntity? = null

    @Volatile
    private var appBackRunning: WeakNetAppBackRunningEntity? = null

    private val delays = mapOf(TYPE_DNS to ArrayList<Long>(), TYPE_CONNECT to ArrayList(), TYPE_HEADER to ArrayList())
    private val outcomes = ArrayList<Boolean>()
    private var lastFailType = TYPE_FAIL_OTHER
    private var bandwidthStartTime = 0L
    private var bandwidthStartRx = 0L
    private var bandwidthRunning = false

    fun isHubbleOpen(): Boolean = hubbleOpen

    fun setHubbleOpen(open: Boolean) {
        hubbleOpen = open
    }

    fun setAppRunningConfig(config: WeakNetAppRunningEntity?) {
        appRunning = config
    }

    fun setAppBackRunningConfig(config: WeakNetAppBackRunningEntity?) {
        appBackRunning = config
    }

    fun checkDnsTimeDelay(timeUsed: Long, endTime: Long) = checkDelay(TYPE_DNS, timeUsed)

    fun checkConnectTimeDelay(timeUsed: Long, endTime: Long) = checkDelay(TYPE_CONNECT, timeUsed)

    fun checkHeaderTimeDelay(timeUsed: Long, endTime: Long) {
        checkDelay(TYPE_HEADER, timeUsed)
        checkOutcome(false)
    }

    fun checkFailReason(ioe: IOException, timeUsed: Long, endTime: Long, networkType: String, isp: String, protocol: String) {
        logger.debug(TAG, "call failed after $timeUsed ms on $networkType/$isp/$protocol: $ioe")
        synchronized(outcomes) {
            lastFailType = when (ioe) {
                is SocketTimeoutException -> TYPE_FAIL_TIMEOUT
                is UnknownHostException -> TYPE_FAIL_UNKNOWN_HOST
                is ConnectException -> TYPE_FAIL_CONNECT
                else -> TYPE_FAIL_OTHER
            }
        }
        checkOutcome(true)
    }

    /** True when this call measures the bandwidth; endBandwidthDetect then ends the detection. */
    fun checkAndStartCalculationBandwidth(callStartTime: Long): Boolean {
        val config = appBackRunning ?: return false
        if (!config.enable) return false
        synchronized(this) {
            if (bandwidthRunning && callStartTime - bandwidthStartTime < BANDWIDTH_TIMEOUT) return false
            if (bandwidthStartTime != 0L && callStartTime - bandwidthStartTime < config.detectInterval) return false
            val rx = TrafficStats.getTotalRxBytes()
            if (rx == TrafficStats.UNSUPPORTED.toLong()) return false
            bandwidthRunning = true
            bandwidthStartTime = callStartTime
            bandwidthStartRx = rx
            return true
        }
    }

    fun endBandwidthDetect(timeUsed: Long, endTime: Long, networkType: String, isp: String, protocol: String) {
        val received = synchronized(this) {
            if (!bandwidthRunning) return
            bandwidthRunning = false
            TrafficStats.getTotalRxBytes() - bandwidthStartRx
        }
        val config = appBackRunning ?: return
        if (received < MIN_RX_BYTES) return
        val rxSpeed = received / 1024.0 / (timeUsed.coerceAtLeast(1) / 1000.0)
        logger.debug(TAG, "bandwidth $rxSpeed KB/s on $networkType/$isp/$protocol")
        if (rxSpeed < config.weakRxSpeed) {
            WeakNetSendUtil.sendAppBackRunningData(TYPE_BANDWIDTH, lossRate(), rxSpeed, logger)
        }
    }

    private fun checkDelay(type: Int, timeUsed: Long) {
        val config = appRunning ?: return
        if (!config.enable) return
        val window = delays.getValue(type)
        val samples = synchronized(window) {
            window.add(timeUsed)
            if (window.size < config.sampleCount) return
            window.toList().also { window.clear() }
        }
        val average = samples.average()
        if (average < config.weakRtt) return
        fun shareFrom(ms: Long) = samples.count { it >= ms } / samples.size.toDouble()
        WeakNetSendUtil.sendAppRunningData(type, average, shareFrom(200), shareFrom(300), shareFrom(400), shareFrom(600), logger)
    }

    private fun checkOutcome(failed: Boolean) {
        val config = appBackRunning ?: return
        if (!config.enable) return
        val (lossRate, failType) = synchronized(outcomes) {
            outcomes.add(failed)
            if (outcomes.size < config.sampleCount) return
            val rate = outcomes.count { it } / outcomes.size.toDouble()
            outcomes.clear()
            rate to lastFailType
        }
        if (lossRate >= config.weakLossRate) {
            WeakNetSendUtil.sendAppBackRunningData(failType, lossRate, -1.0, logger)
        }
    }

    /** The failure share of the outcomes gathered so far, 0 with none. */
    private fun lossRate(): Double = synchronized(outcomes) {
        if (outcomes.isEmpty()) 0.0 else outcomes.count { it } / outcomes.size.toDouble()
    }
}
