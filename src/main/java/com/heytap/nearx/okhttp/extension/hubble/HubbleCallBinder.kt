/*
 * Times the DNS, connect, header and whole-call phases of one HTTP call and reports each start,
 * success and failure to HubbleCache. Each report uses a key built from network type, ISP, method,
 * destination IP and host. Each phase stores its start time in a field, and the matching end
 * method subtracts that time from the current time, so a start callback must come before its end
 * callback. DNS events use dnsKey, while connect, header and call events share callKey, which
 * connectionAcquired, onConnectStart or onCallFailed set. Phase durations and call failures also
 * go to WeakNetDetectManager when it returns an instance, and a bandwidth check started in
 * onCallStart is ended in onCallSuc.
 */
package com.heytap.nearx.okhttp.extension.hubble

import com.heytap.common.Logger
import com.heytap.common.device.DeviceInfo
import com.heytap.nearx.okhttp.extension.hubble.weaknet.WeakNetDetectManager
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

class HubbleCallBinder(val statHelper: HttpStatHelper) {
    private var callStartTime: Long = 0L
    private var headerStartTime: Long = 0L
    private var connectStartTime: Long = 0L
    private var dnsStartTime: Long = 0L
    /**
     * Set in onCallStart when the weak-network manager started a bandwidth measurement, and only
     * then does onCallSuc end it.
     */
    private var isTriggerBandWidthDetect = false
    private val logger: Logger = statHelper.logger
    private val deviceInfo: DeviceInfo = statHelper.deviceInfo
    /**
     * Key for connect, header and call counters; it stays empty until one of the connection or
     * failure callbacks assigns it, and its emptiness picks the branches in connectionAcquired and
     * onCallFailed.
     */
    private var callKey: String = ""
    private var dnsKey: String = ""
    /**
     * Latest network type, ISP and negotiated protocol, passed to the weak-network checks when a
     * call fails or a bandwidth check ends.
     */
    private var networkType = ""
    private var isp = ""
    private var protocol = ""

    fun connectionAcquired(call: Call, connection: Connection) {
        // The protocol is recorded on every acquisition, even when the key already exists, so a
        // reused connection still updates it.
        this.protocol = connection.protocol().name
        // A key set by onConnectStart means this connection was just built; a connection that
        // skipped the connect events gets its key here from its route instead.
        if (callKey.isNotEmpty()) {
            logger.v("HubbleLog", "HubbleCallBinder: connectionAcquired: callKey.isNotEmpty callKey = $callKey")
            return
        }
        logger.v("HubbleLog", "HubbleCallBinder: connectionAcquired")

        val method = call.request().method()
        val networkType = deviceInfo.getNetworkType()
        val isp = deviceInfo.getIsp()
        val host = call.request().url().host()
        val destIp = connection.route().socketAddress().address?.hostAddress.toString()
        this.networkType = networkType
        this.isp = isp
        callKey = HubbleCache.getKeyAndCacheEntity(networkType, isp, method, destIp, host)
    }

    fun onCallFailed(call: Call, ioe: IOException) {
        // A call that fails before any connection has no callKey: if DNS had started, the failure
        // is counted on the DNS entry only and no weak-net check runs; otherwise a key with no
        // destination IP is created.
        if (callKey.isEmpty()) {
            if (dnsKey.isNotEmpty()) {
                HubbleCache.onCallFail(dnsKey, logger)
                return
            }
            val method = call.request().method()
            val networkType = deviceInfo.getNetworkType()
            val isp = deviceInfo.getIsp()
            val host = call.request().url().host()
            this.networkType = networkType
            this.isp = isp
            callKey = HubbleCache.getKeyAndCacheEntity(networkType, isp, method, "", host)
        }
        HubbleCache.onCallFail(callKey, logger)
        val endTime = System.currentTimeMillis()
        // Measured from onCallStart, e.g. a start at 1000 ms and a failure at 1800 ms give 800.
        val timeUsed = endTime - callStartTime
        val weakNetDetectManager = WeakNetDetectManager.getInstance(logger)
        weakNetDetectManager?.checkFailReason(ioe, timeUsed, endTime, networkType, isp, protocol)
    }

    fun onCallStart() {
        logger.v("HubbleLog", "HubbleCallBinder:onCallStart")
        callStartTime = System.currentTimeMillis()
        val weakNetDetectManager = WeakNetDetectManager.getInstance(logger)
        // A missing manager counts as no detection started.
        isTriggerBandWidthDetect = weakNetDetectManager?.checkAndStartCalculationBandwidth(callStartTime)?:false
    }

    fun onCallSuc() {
        val endTime = System.currentTimeMillis()
        val timeUsed = endTime - callStartTime
        HubbleCache.onCallSuc(callKey, timeUsed, logger)
        if (isTriggerBandWidthDetect) {
            WeakNetDetectManager.getInstance(logger)?.endBandwidthDetect(timeUsed, endTime, networkType, isp, protocol)
        }
    }

    fun onConnectFail() {
        HubbleCache.onConnectFail(callKey, logger)
    }

    fun onConnectStart(call: Call, inetSocketAddress: InetSocketAddress) {
        val method = call.request().method()
        val networkType = deviceInfo.getNetworkType()
        val isp = deviceInfo.getIsp()
        val host = call.request().url().host()
        val destIp = inetSocketAddress.address?.hostAddress.toString()
        this.networkType = networkType
        this.isp = isp
        callKey = HubbleCache.getKeyAndCacheEntity(networkType, isp, method, destIp, host)
        // The start time is taken after the key is built, so onConnectSuc measures only the
        // connection attempt.
        connectStartTime = System.currentTimeMillis()
        HubbleCache.onConnectStart(callKey, logger)
    }

    fun onConnectSuc() {
        val endTime = System.currentTimeMillis()
        val timeUsed = endTime - connectStartTime
        HubbleCache.onConnectSuc(callKey, timeUsed, logger)
        WeakNetDetectManager.getInstance(logger)?.checkConnectTimeDelay(timeUsed, endTime)
    }

    fun onDnsEnd(inetAddressList: List<InetAddress>) {
        // An empty address list counts as a DNS failure, and no duration is reported.
        if (inetAddressList.isNotEmpty()) {
            val endTime = System.currentTimeMillis()
            val timeUsed = endTime - dnsStartTime
            HubbleCache.onDnsSuc(dnsKey, timeUsed, logger)
            WeakNetDetectManager.getInstance(logger)?.checkDnsTimeDelay(timeUsed, endTime)
        } else {
            HubbleCache.onDnsFail(dnsKey, logger)
        }
    }

    fun onDnsStart(call: Call) {
        val method = call.request().method()
        val networkType = deviceInfo.getNetworkType()
        val isp = deviceInfo.getIsp()
        val host = call.request().url().host()
        this.networkType = networkType
        this.isp = isp
        // No target IP is known yet, so this key has no destination address and differs from the
        // later callKey for the same host.
        dnsKey = HubbleCache.getKeyAndCacheEntity(networkType, isp, method, "", host)
        dnsStartTime = System.currentTimeMillis()
        HubbleCache.onDnsStart(dnsKey, logger)
    }

    fun onHeaderStart() {
        headerStartTime = System.currentTimeMillis()
        HubbleCache.onHeaderStart(callKey, logger)
    }

    fun onHeaderSuc() {
        val endTime = System.currentTimeMillis()
        val timeUsed = endTime - headerStartTime
        HubbleCache.onHeaderSuc(callKey, timeUsed, logger)
        WeakNetDetectManager.getInstance(logger)?.checkHeaderTimeDelay(timeUsed, endTime)
    }
}
