/*
 * Turns the progress of one network call into a statistics event. callStart decides from the
 * config and a random draw whether a call is sampled and returns its CallStat; the other call
 * methods take that non-null stat, so they apply only to sampled calls. As connections are
 * acquired or fail, headers arrive and the call ends, they write into the stat. callHttpBody or
 * callQuicBody then builds the event map, and report logs it and passes it to the app's callback.
 */
package com.heytap.nearx.taphttp.statitics

import android.content.Context
import android.content.SharedPreferences
import com.heytap.common.Logger
import com.heytap.common.bean.RouteType
import com.heytap.common.device.DeviceInfo
import com.heytap.common.provider.DeviceInfoProvider
import com.heytap.common.provider.IdentityProvider
import com.heytap.nearx.okhttp3.NetType
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import java.io.IOException
import kotlin.random.Random

/**
 * Call statistics of a HeyCenter: fills each sampled call's CallStat as the call goes and, when its
 * body ends or the call fails, reports it as one event (EVENT_HTTP_CALL or EVENT_QUIC_CALL) through
 * the app's StatisticCallback.
 */
class HttpStatHelper(
    heyCenter: HeyCenter,
    val statConfig: HttpStatConfig,
    sp: SharedPreferences,
    idProvider: IdentityProvider
) {

    companion object {
        /** The app code the network library's statistics events are recorded under. */
        const val APP_CODE = 20240

        const val CATEGORY_ID = "10000"
        const val EVENT_HTTP_CALL = "http_call"
        const val EVENT_QUIC_CALL = "quic_call"
    }

    val logger: Logger = heyCenter.logger

    val context: Context = heyCenter.context

    /**
     * The process-wide DeviceInfo service is used when one is registered; otherwise a provider is
     * built from this centre's context and logger.
     */
    val deviceInfo: DeviceInfo = HeyCenter.getService(DeviceInfo::class.java) ?: DeviceInfoProvider(context, logger)

    /**
     * May be null, and then report only logs the event.
     */
    val statisticSdkCaller: StatisticCallback? = statConfig.getStatisticCaller()

    /** A new CallStat, or null when statistics are off or the call is not in the sample. */
    fun callStart(host: String, encodedPath: String, networkType: NetType): CallStat? {
        // With statistics off, the call returns null before any draw. nextInt(100) gives 0 to 99,
        // so a ratio of 30 lets draws 0 to 29 through, which is 30 of 100; a ratio of 100 or more
        // samples every call and 0 or less samples none.
        if (!statConfig.getEnable() || Random.nextInt(100) >= statConfig.getSampleRatio()) return null
        return CallStat(host, encodedPath, networkType.toString())
    }

    /** Records the acquired connection; its protocol (set on the stat just before) joins the list. */
    fun connAcquire(stat: CallStat, ip: String, routeType: RouteType, network: NetType) {
        // Each acquire overwrites the IP, route and network but appends the protocol, so a call
        // that connects twice reports the last route with two protocols joined as "a,b".
        stat.getCommonStat().apply {
            setTargetIp(ip)
            setRouteType(routeType.name)
            setNetworkType(network.toString())
            getProtocols().add(getProtocol())
        }
    }

    fun connFailed(stat: CallStat, ip: String, routeType: RouteType, ioe: IOException) {
        // Goes through errors(), so while the protocol is HTTP_3 the message lands in the QUIC
        // list, not the common one.
        errors(stat).add("connect $ip (${routeType.name}): $ioe")
    }

    fun callException(stat: CallStat, ioe: IOException) {
        errors(stat).add(ioe.toString())
    }

    fun callResponseHeadersEnd(stat: CallStat, code: Int) {
        // The last response's code wins; it stays 0 when no headers were recorded.
        stat.getCommonStat().setCode(code)
    }

    fun callQuicEnd(stat: CallStat, success: Boolean) {
        stat.getQuicStat().setQuicHeaderSuccess(success)
    }

    fun callEnd(stat: CallStat, success: Boolean) {
        stat.getCommonStat().apply {
            setSuccess(success)
            // Measured from the CommonStat's creation in callStart: a stat made at 1000 ms and
            // ended at 1450 ms gives 450.
            setTotalTime(System.currentTimeMillis() - getStartTime())
        }
    }

    fun callHttpBody(stat: CallStat, success: Boolean) {
        val http = stat.getHttpStat()
        // Phase lists are joined with commas, one entry per leg, and extra times with semicolons
        // because each ExtraTime text already holds commas. For example, DNS times [12, 3] become
        // "12,3" and extra times ["0,5,0", "2,0,0"] become "0,5,0;2,0,0".
        report(stat, success, EVENT_HTTP_CALL, mapOf(
            "dns_times" to http.getDnsTimes().joinToString(","),
            "connect_times" to http.getConnectTimes().joinToString(","),
            "tls_times" to http.getTlsTimes().joinToString(","),
            "request_times" to http.getRequestTimes().joinToString(","),
            "response_header_times" to http.getResponseHeaderTimes().joinToString(","),
            "extra_times" to http.getExtraTimes().joinToString(";"),
            "body_time" to http.getBodyTime().toString()
        ))
    }

    fun callQuicBody(stat: CallStat, success: Boolean) {
        val quic = stat.getQuicStat()
        report(stat, success, EVENT_QUIC_CALL, mapOf(
            "quic_domain" to quic.getQuicDomain(),
            "quic_dns_time" to quic.getQuicDnsTime().toString(),
            "quic_connect_time" to quic.getQuicConnectTime().toString(),
            "quic_header_time" to quic.getQuicHeaderTime().toString(),
            "quic_body_time" to quic.getQuicBodyTime().toString(),
            "quic_rtt" to quic.getQuicRtt().toString(),
            "quic_header_success" to quic.isQuicHeaderSuccess().toString(),
            "quic_errors" to quic.getQuicErrorMessage().joinToString(";")
        ))
    }

    /** QUIC errors are kept per leg with the QUIC figures, the others for the whole call. */
    private fun errors(stat: CallStat): MutableList<String> =
        if (stat.getCommonStat().getProtocol() == Protocol.HTTP_3.name) {
            // The protocol at the time of the error decides. Errors recorded before any protocol
            // is set go to the common list, and QUIC-list messages show up only as quic_errors in
            // the QUIC event.
            stat.getQuicStat().getQuicErrorMessage()
        } else {
            stat.getCommonStat().getErrorMessages()
        }

    private fun report(stat: CallStat, success: Boolean, eventId: String, figures: Map<String, String>) {
        val common = stat.getCommonStat()
        // success is true only when both callEnd and the body reported success; body_exception is
        // true only when the stat's flag was set and the body failed.
        val map = mapOf(
            "host" to common.getHost(),
            "path" to common.getPath(),
            "network_type" to common.getNetworkType(),
            "protocol" to common.getProtocol(),
            "protocols" to common.getProtocols().joinToString(","),
            "target_ip" to common.getTargetIp(),
            "route_type" to common.getRouteType(),
            "code" to common.getCode().toString(),
            "success" to (common.isSuccess() && success).toString(),
            "body_exception" to (stat.getBodyException() && !success).toString(),
            "total_time" to common.getTotalTime().toString(),
            "errors" to common.getErrorMessages().joinToString(";")
        ) + figures
        logger.debug("HttpStatHelper", "report $eventId $map")
        // Without a callback nothing is sent, though the event was still logged above.
        statisticSdkCaller?.recordCustomEvent(context, APP_CODE, CATEGORY_ID, eventId, map)
    }
}
