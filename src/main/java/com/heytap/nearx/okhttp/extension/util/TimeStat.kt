/*
 * Records when each stage of one HTTP call happens, as SystemClock uptime milliseconds, with one
 * volatile field per stage. Each event method overwrites its field with the current moment, so a
 * stage that fires twice keeps only its later time, and a field stays 0 until its event fires. The
 * getters read these moments back, and a caller gets durations by subtracting start from end:
 * dnsStart at 1000 and dnsEnd at 1040 give 40 ms.
 */
package com.heytap.nearx.okhttp.extension.util

import android.os.SystemClock

/**
 * The moments of one call's events, on the uptime clock (0 until the event fires). A repeated event
 * keeps its latest moment.
 */
class TimeStat {
    /**
     * Each field is volatile, so a moment written on one thread is seen by a getter on another
     * without locking; separate fields are not read together atomically.
     */
    @Volatile private var callStartTime = 0L
    @Volatile private var callEndTime = 0L
    @Volatile private var dnsStartTime = 0L
    @Volatile private var dnsEndTime = 0L
    @Volatile private var connectStartTime = 0L
    @Volatile private var connectEndTime = 0L
    @Volatile private var secureConnectStartTime = 0L
    @Volatile private var secureConnectEndTime = 0L
    @Volatile private var requestStartTime = 0L
    @Volatile private var requestHeadersEndTime = 0L
    @Volatile private var requestBodyStartTime = 0L
    @Volatile private var requestBodyEndTime = 0L
    @Volatile private var responseHeadersStartTime = 0L
    @Volatile private var responseHeadersEndTime = 0L
    @Volatile private var bodyStartTime = 0L
    @Volatile private var bodyEndTime = 0L

    /**
     * Uptime does not count deep sleep and is not wall-clock time, so the values only mean
     * something as differences within one boot.
     */
    private fun now() = SystemClock.uptimeMillis()

    fun callStart() { callStartTime = now() }
    fun callEnd() { callEndTime = now() }
    fun dnsStart() { dnsStartTime = now() }
    fun dnsEnd() { dnsEndTime = now() }
    fun connectStart() { connectStartTime = now() }
    fun connectEnd() { connectEndTime = now() }
    /**
     * A failed connect also stamps connectEndTime, so the connect span covers failed attempts; a
     * later connectEnd overwrites it.
     */
    fun connectFailed() { connectEndTime = now() }
    fun secureConnectStart() { secureConnectStartTime = now() }
    fun secureConnectEnd() { secureConnectEndTime = now() }
    /**
     * The header start is stored as requestStartTime, which is what getRequestStartTime reports.
     */
    fun requestHeadersStart() { requestStartTime = now() }
    fun requestHeadersEnd() { requestHeadersEndTime = now() }
    fun requestBodyStart() { requestBodyStartTime = now() }
    fun requestBodyEnd() { requestBodyEndTime = now() }
    fun responseHeadersStart() { responseHeadersStartTime = now() }
    fun responseHeadersEnd() { responseHeadersEndTime = now() }
    fun responseBodyStart() { bodyStartTime = now() }
    fun responseBodyEnd() { bodyEndTime = now() }

    /**
     * Each getter returns 0 while its event has not fired, so a difference where one side is 0 is
     * not a duration.
     */
    fun getDnsStartTime() = dnsStartTime
    fun getDnsEndTime() = dnsEndTime
    fun getConnectStartTime() = connectStartTime
    fun getConnectEndTime() = connectEndTime
    fun getSecureConnectStartTime() = secureConnectStartTime
    fun getSecureConnectEndTime() = secureConnectEndTime
    fun getRequestStartTime() = requestStartTime
    fun getResponseHeadersStartTime() = responseHeadersStartTime
    fun getResponseHeadersEndTime() = responseHeadersEndTime
    fun getBodyStartTime() = bodyStartTime
    fun getBodyEndTime() = bodyEndTime
}
