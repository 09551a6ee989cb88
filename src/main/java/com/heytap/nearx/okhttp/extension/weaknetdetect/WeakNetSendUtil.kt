/*
 * Bridges this HTTP stack to an optional weak-network detection library and to a statistics
 * tracker. WeakNetDetect passes its tracker through proxyTrack, which stores it and registers a
 * callback that forwards the detector's result maps to that tracker. send pushes a finished call's
 * outcome to the detector, but only when the library is present and initialised. The two app-data
 * senders build string parameter pairs and emit them through the stored tracker, dropping them
 * while no tracker is registered. Registering with the library and feeding it catch and log their
 * failures.
 */
package com.heytap.nearx.okhttp.extension.weaknetdetect

import com.heytap.common.Logger
import com.heytap.nearx.stats.StatisticsTracker
import com.heytap.weaknetdetect.WeakNetDetectHelper
import com.heytap.weaknetdetect.WeakNetDetectTrack
import com.heytap.weaknetdetect.httpCall.HttpCall
import com.heytap.weaknetdetect.httpCall.HttpCallData

internal object WeakNetSendUtil {

  /**
   * The thread id comes from whichever thread first initialises the object.
   */
  private val TAG = "WeakNetSendUtil ${Thread.currentThread().id}"

  // The tracker the latest proxyTrack was given; the app-running and app-back-running reports go
  // out through it.
  @Volatile
  private var tracker: StatisticsTracker? = null

  // Probes whether the weak-net detect library is available at runtime.
  val isSupportDetect: Boolean by lazy {
    try {
      // Any Throwable, such as a missing class, yields false, and the lazy keeps that first
      // answer.
      WeakNetDetectHelper.getIsInit()
      true
    } catch (e: Throwable) {
      false
    }
  }

  fun isEnableDetect(logger: Logger): Boolean {
    logger.debug(TAG, "isEnableDetect, isSupportDetect:${isSupportDetect}")
    // The helper is consulted only when the probe succeeded, and its init state is read fresh on
    // every call.
    if(isSupportDetect ){
      val isInit = WeakNetDetectHelper.getIsInit()
      logger.debug(TAG, "isEnableDetect, isInit:${isInit}")
      return isInit
    }
    return false
  }

  fun proxyTrack(trackAdapter: StatisticsTracker, logger: Logger) {
    logger.debug(TAG, "register weakNetDetect Track proxy, isSupportDetect:${isSupportDetect}")
    // Each call replaces the stored tracker and re-registers the callback, so the latest caller's
    // tracker receives all reports.
    tracker = trackAdapter
    if (isSupportDetect){
      try {
        WeakNetDetectHelper.setInfoReport(object : WeakNetDetectTrack {
          override fun detectResultTrack(trackMap: MutableMap<String, Double>): Boolean {
            // Leftover params are cleared first so a report carries only this map's entries.
            if (trackAdapter.clearParams()) {
              logger.debug(TAG, "trackAdapter has data, finish clear")
            }
            return try {
              val iterator = trackMap.iterator()
              logger.debug(TAG, "trackMap size: ${trackMap.size}")
              while (iterator.hasNext()) {
                val elem: MutableMap.MutableEntry<String, Double> = iterator.next()
                logger.debug(TAG, "trackMap, key: ${elem.key}, value: ${elem.value}")
                // Each Double is stored in its toString form, e.g. 45.0 becomes "45.0".
                trackAdapter.putParam(elem.key, elem.value.toString())
              }
              trackAdapter.track(20214, "10000", "10013")
              true
            } catch (e: java.lang.Exception) {
              logger.error(TAG, "detectResultTrack, ${e.message}" )
              false
            }
          }
        })
        logger.debug(TAG, "register weakNetDetect Track proxy success")
      } catch (e: Throwable) {
        logger.error(TAG, "register weakNetDetect Track proxy exception: ${e.message}")
      }
    }
  }

  fun send(
      callSuccess: Boolean,
      dnsSuccess: Boolean,
      connectSuccess: Boolean,
      connectFailReason: String,
      connectCostTime: Long,
      lossRate: Double,
      rtt: Int,
      logger: Logger
  ) {
    logger.debug(TAG, "start send")
    // While the library is missing or not initialised, the snapshot is dropped without logging a
    // send.
    if(isEnableDetect(logger)){
      try {
        HttpCall.setHttpCallScore(HttpCallData(callSuccess, dnsSuccess, connectSuccess, connectFailReason, connectCostTime, lossRate, rtt))
        logger.debug(TAG, "send end, callSuccess: $callSuccess, dnsSuccess: $dnsSuccess, connectSuccess: $connectSuccess," +
            "connectFailReason: $connectFailReason, connectCostTime: $connectCostTime, lossRate: $lossRate, rtt: $rtt")
      }catch (e: Throwable) {
        logger.error(TAG, "send exception: ${e.message}")
      }
    }
  }

  fun sendAppRunningData(
      type: Int,
      av_rtt: Double,
      RTT20: Double,
      RTT30: Double,
      RTT40: Double,
      RTT60: Double,
      logger: Logger
  ) {
    // Every numeric value is sent as its toString form, e.g. type 2 becomes "2".
    track("weak_net_app_running", logger, "type" to type.toString(), "av_rtt" to av_rtt.toString(),
        "RTT20" to RTT20.toString(), "RTT30" to RTT30.toString(), "RTT40" to RTT40.toString(), "RTT60" to RTT60.toString())
  }

  fun sendAppBackRunningData(type: Int, lossRate: Double, rxSpeed: Double, logger: Logger) {
    track("weak_net_app_back_running", logger, "type" to type.toString(), "lossRate" to lossRate.toString(),
        "rxSpeed" to rxSpeed.toString())
  }

  // Sends one weak-network verdict of this library, under the event family of the library's ones.
  private fun track(eventId: String, logger: Logger, vararg params: Pair<String, String>) {
    // Reading the field once into a local keeps a concurrent proxyTrack from swapping the tracker
    // between clearing, filling and sending.
    val trackAdapter = tracker
    if (trackAdapter == null) {
      logger.debug(TAG, "no tracker yet, $eventId dropped")
      return
    }
    // Locking on the tracker keeps two reports from mixing their params on the shared adapter.
    synchronized(trackAdapter) {
      // Clearing first drops params left over from an earlier report.
      trackAdapter.clearParams()
      params.forEach { trackAdapter.putParam(it.first, it.second) }
      trackAdapter.track(20214, "10000", eventId)
    }
  }

}
