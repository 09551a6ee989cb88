/*
 * Collects one call's connection outcome, timing and QUIC quality figures from network event
 * callbacks, and reports them to the weak-network detector when the call ends or fails. Each
 * callback writes into the instance's fields. connectStart stamps the start time and marks the
 * connection as new, and the socket, race and connect callbacks derive connectCostTime from that
 * time. On HTTP/3 the header and body callbacks parse QUIC stats into rtt and lossRate, and
 * callEnd or callFailed hands the snapshot to WeakNetSendUtil.send. Constructing an instance also
 * registers its tracker with WeakNetSendUtil.
 */
package com.heytap.nearx.okhttp.extension.weaknetdetect

import android.os.SystemClock
import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.track.detail
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.internal.connection.RealConnection
import com.heytap.nearx.stats.StatisticsTracker
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * No field is ever reset, so an instance's values build up across every event it receives.
 */
internal class WeakNetDetect(statHelper: HttpStatHelper) {

  /**
   * The thread id is taken once at construction, so later log lines carry that thread's id, not
   * the id of the thread running the callback.
   */
  private val TAG = "WeakNetDetect ${Thread.currentThread().id}"

  private var callSuccess: Boolean = false

  private var dnsSuccess: Boolean = false

  private var connectSuccess: Boolean = false

  private var rtt: Int = 0

  private var lossRate: Double = 0.0

  /**
   * Starts true, so a call that never reaches connectStart is treated as running on a reused
   * connection; connectStart clears it and newSteam sets it again.
   */
  private var isReuse: Boolean = true

  private var socketCostTime = 0L

  private var connectCostTime = 0L

  /**
   * Only the first connectStart sets this, so retries to further addresses still measure from the
   * first attempt.
   */
  private var connStartTime = 0L

  private var isZeroRtt = false

  private var connectFailReason = ""

  private var protocolStr = ""

  private val logger: Logger = statHelper.logger

  /**
   * Although lazy, it is read by init, so the tracker is created during construction.
   */
  private val trackAdapter: StatisticsTracker by lazy {
    StatisticsTracker.create(statHelper.context, statHelper.statisticSdkCaller, logger)
  }

  init {
    WeakNetSendUtil.proxyTrack(trackAdapter, logger)
  }

  private fun calQuicInfo(call: Call, connection: Connection) {
    logger.debug(TAG, "calQuicInfo ${call.request().url()}")
    var isHttp3 = protocolStr == Protocol.HTTP_3.toString()
    // Only HTTP/3 on a RealConnection carries a QUIC report; protocolStr comes from
    // connectionAcquired, connectEnd or connectFailed.
    if(connection !is RealConnection || !isHttp3){
      return
    }
    // Report format: "##" followed by ';'-separated fields; index 0 is s_rtt,
    // 4 the lost bytes, 6 the sent bytes and 12 the 0-RTT flag (1 means 0-RTT).
    val quicReportData = connection.quicReportInfo
    if (quicReportData.startsWith("##")) {
      val trueData = quicReportData.substring(2)
      val split = trueData.split(';')
      rtt = split[0].toInt()
      var lostBytes = split[4].toInt()
      var sentBytes = split[6].toInt()
      var is0Rtt = split[12].toInt() == 1

      // A 0-RTT handshake reports a connect cost of 0, overriding whatever connectEnd computed.
      if (is0Rtt) {
        connectCostTime = 0L
      }
      // For example, 30 lost of 1200 sent bytes gives 0.025; with nothing sent the rate is -1.0
      // instead of dividing by zero.
      lossRate = if (sentBytes > 0) {
        logger.debug(TAG, "lost_bytes: $lostBytes, sent_bytes: $sentBytes")
        lostBytes / sentBytes.toDouble()
      } else {
        -1.0
      }
      logger.debug(TAG, "s_rtt: $rtt, lossRate: $lossRate")
    }
  }

  private fun sendToWeakNetDetect() {
    WeakNetSendUtil.send(callSuccess, dnsSuccess, connectSuccess, connectFailReason, connectCostTime, lossRate, rtt, logger)
  }

  fun callEnd(call: Call) {
    logger.debug(TAG, "callEnd ${call.request().url()}")
    callSuccess = true
    // A reused connection did no DNS or connect for this call, so both count as successes with
    // zero connect cost.
    if(isReuse){
      dnsSuccess = true
      connectSuccess = true
      connectCostTime = 0L
    }
    sendToWeakNetDetect()
  }

  fun callFailed(call: Call, ioe: Throwable) {
    logger.debug(TAG, "callFailed ${call.request().url()} ex ${ioe.detail()}")
    callSuccess = false
    // Only the exception's class name is reported, not its message.
    connectFailReason = ioe.javaClass.name
    sendToWeakNetDetect()
  }

  fun connectEnd(call: Call, protocol: Protocol?) {
    logger.debug(TAG, "connectEnd ${call.request().url()}")
    connectSuccess = true
    // A null protocol becomes the string "null", which never matches HTTP_3, so the socket time is
    // used.
    protocolStr = protocol.toString()
    // HTTP/3 measures from the first connectStart to now, e.g. start 1000 ms and now 1350 ms gives
    // 350. Other protocols reuse the time recorded by connectSocketEnd or a winning TCP race.
    connectCostTime = if(protocolStr == Protocol.HTTP_3.toString()){
      if(isZeroRtt) 0L else SystemClock.uptimeMillis() - connStartTime
    } else {
      socketCostTime
    }
  }

  fun connectFailed(call: Call, ioe: IOException, protocol: Protocol?) {
    logger.debug(TAG, "connectFailed ${call.request().url()} ex ${ioe.detail()}")
    connectSuccess = false
    // A null protocol keeps the value left by connectionAcquired or an earlier callback.
    protocol?.let {
      protocolStr = protocol.toString()
    }
    connectCostTime = if(protocolStr == Protocol.HTTP_3.toString()){
      if(isZeroRtt) 0L else SystemClock.uptimeMillis() - connStartTime
    } else {
      socketCostTime
    }
  }

  fun connectSocketEnd(call: Call) {
    logger.debug(TAG, "connectSocketEnd ${call.request().url()}")
    socketCostTime = SystemClock.uptimeMillis() - connStartTime
  }

  fun connectStart(call: Call, inetSocketAddress: InetSocketAddress) {
    logger.debug(TAG, "connectStart ${call.request().url()}")
    if(connStartTime == 0L){
      connStartTime = SystemClock.uptimeMillis()
    }
    isReuse = false
    // A resolved address counts as DNS success, overriding what dnsEnd recorded.
    dnsSuccess = inetSocketAddress.address.hostAddress != null
  }

  fun connectionAcquired(call: Call, connection: Connection) {
    logger.debug(TAG, "connectionAcquired ${call.request().url()}")
    protocolStr = connection.protocol().toString()
  }

  fun dnsEnd(call: Call, inetAddressList: List<InetAddress>) {
    logger.debug(TAG, "dnsEnd ${call.request().url()}")

    // An empty result list marks DNS as failed.
    dnsSuccess = inetAddressList.isNotEmpty()

  }

  fun newSteam(call: Call) {
    logger.debug(TAG, "newSteam:${call.request().url()}, is0Rtt:${call.request().isZeroRtt}")
    isReuse = true
    // Stored for connectEnd and connectFailed, which report zero connect cost for a 0-RTT HTTP/3
    // request.
    isZeroRtt = call.request().isZeroRtt
  }

  fun raceTcpResult(call: Call, success: Boolean, socketCostTime: Long) {
    logger.debug(TAG, "raceTcpResult ${call.request().url()}， success：$success")
    // A failed race leaves the earlier socket time untouched.
    if(success){
      this.socketCostTime = socketCostTime
    }
  }

  fun responseBodyEnd(call: Call, connection: Connection) {
    logger.debug(TAG, "responseBodyEnd ${call.request().url()}")
    // Parsing again at body end overwrites the header-time rtt and lossRate with the later QUIC
    // stats.
    calQuicInfo(call, connection)
  }

  fun responseHeadersEnd(call: Call, connection: Connection) {
    logger.debug(TAG, "responseHeadersEnd ${call.request().url()}")
    calQuicInfo(call, connection)
  }
}
