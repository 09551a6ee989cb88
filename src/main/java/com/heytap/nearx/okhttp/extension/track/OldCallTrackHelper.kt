/*
 * Turns the event callbacks of one call into timing statistics and hands them to HttpStatHelper.
 * Each callback first stamps the call's time stat through CallExtFunc, then looks up the CallStat
 * attached to the call and derives durations by subtracting two stored timestamps. The instance
 * fields hold the DNS, connect, TLS, request and response-header durations of the current attempt.
 * recordH2Time appends them to the stat's lists, and redirectReset clears them when a new stream
 * follows. callStart must run first, because it attaches the CallStat; the later callbacks skip
 * their statistics work when none is attached.
 */
package com.heytap.nearx.okhttp.extension.track

import android.os.SystemClock
import com.heytap.common.Logger
import com.heytap.common.bean.RouteType
import com.heytap.common.util.StringUtils
import com.heytap.nearx.okhttp.extension.util.CallExtFunc
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.nearx.taphttp.statitics.bean.ExtraTime
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Holds mutable per-attempt durations in fields, so the values it reports depend on the order in
 * which the callbacks arrive.
 */
class OldCallTrackHelper(private val statHelper: HttpStatHelper) {
    private val logger: Logger
    private val TAG: String
    /**
     * Phase durations of the current attempt. Zero means the phase has not been measured yet,
     * which the repeat checks in dnsEnd, connectEnd and secureConnectEnd rely on.
     */
    private var connectTime: Long = 0
    private var dnsTime: Long = 0
    private var tlsTime: Long = 0
    private var requestTime: Long = 0
    private var responseHeaderTime: Long = 0
    /**
     * Collects the durations of a DNS, connect or TLS phase seen a second time within one attempt.
     * It is flushed as a string into the extra-time list on connection acquire or connect failure.
     */
    private var extraTime = ExtraTime()

    init {
        logger = statHelper.logger
        // The tag carries the id of the thread that built this helper, not of the thread running
        // each callback.
        TAG = "OldCallTrackHelper " + Thread.currentThread().id
    }

    private fun getCallStat(call: Call): CallStat? {
        return CallExtFunc.getCallStat(call)
    }

    private fun isQuic(protocol: String): Boolean {
        // Compares against the enum constant's name, matching the protocol names stored from
        // Connection.protocol() and Protocol? in this class.
        return Protocol.HTTP_3.name == protocol
    }

    private fun recordH2Time(stat: CallStat) {
        // Appends exactly one entry to each of the five lists, so entries at the same index
        // describe the same attempt.
        stat.getHttpStat().getDnsTimes().add(dnsTime)
        stat.getHttpStat().getConnectTimes().add(connectTime)
        stat.getHttpStat().getTlsTimes().add(tlsTime)
        stat.getHttpStat().getRequestTimes().add(requestTime)
        stat.getHttpStat().getResponseHeaderTimes().add(responseHeaderTime)
    }

    /**
     * Zeroes the durations so the next attempt's first measurements are not mistaken for repeats.
     * It also restarts the QUIC clock and drops the previous QUIC figures and errors.
     */
    private fun redirectReset(stat: CallStat) {
        dnsTime = 0
        connectTime = 0
        tlsTime = 0
        requestTime = 0
        responseHeaderTime = 0
        extraTime.reset()
        stat.getCommonStat().setProtocol("")
        stat.getQuicStat().setQuicStartTime(SystemClock.uptimeMillis())
        stat.getQuicStat().setQuicDnsTime(0L)
        stat.getQuicStat().setQuicConnectTime(0L)
        stat.getQuicStat().setQuicHeaderTime(0L)
        stat.getQuicStat().getQuicErrorMessage().clear()
    }

    private fun setCallStat(call: Call, stat: CallStat) {
        CallExtFunc.setCallStat(call, stat)
    }

    /**
     * Body time is body end minus body start; for example 1200 − 1000 gives 200. It is sent down
     * the QUIC or HTTP path depending on the protocol recorded on the stat.
     */
    fun callEnd(call: Call) {
        CallExtFunc.getTimeStat(call)?.callEnd()

        val stat = getCallStat(call)
        if (stat != null) {
            if (isQuic(stat.getCommonStat().getProtocol())) {
                val timeStat = CallExtFunc.getTimeStat(call)
                if (timeStat != null) {
                    stat.getQuicStat().setQuicBodyTime(timeStat.getBodyEndTime() - timeStat.getBodyStartTime())
                    statHelper?.callQuicBody(stat, true)
                }
            } else {
                val bodyStat = CallExtFunc.getTimeStat(call)
                if (bodyStat != null) {
                    stat.getHttpStat().setBodyTime(bodyStat.getBodyEndTime() - bodyStat.getBodyStartTime())
                    statHelper?.callHttpBody(stat, true)
                }
            }
        }
    }

    /**
     * Reports the exception, then records the attempt with a zeroed response-header time, because
     * no headers completed. The call is closed as unsuccessful on both the end and the body paths.
     */
    fun callFailed(call: Call, ioe: IOException) {
        CallExtFunc.getTimeStat(call)?.callEnd()

        val stat = getCallStat(call)

        if (stat != null) {
            statHelper?.callException(stat, ioe)
            val errStat = CallExtFunc.getTimeStat(call)
            if (errStat != null) {
                // Request time is measured from request start to the start of the response
                // headers, as in responseHeadersStart.
                requestTime = errStat.getResponseHeadersStartTime() - errStat.getRequestStartTime()
                responseHeaderTime = 0L
                recordH2Time(stat)
            }

            statHelper?.callEnd(stat, false)
            if (isQuic(stat.getCommonStat().getProtocol())) {
                statHelper?.callQuicBody(stat, false)
            } else {
                statHelper?.callHttpBody(stat, false)
            }
        }
    }

    /**
     * Creates the CallStat from host, encoded path and network type and attaches it to the call,
     * where every later callback looks it up.
     */
    fun callStart(call: Call) {
        CallExtFunc.getTimeStat(call)?.callStart()

        val url = call.request().url
        val stat = statHelper?.callStart(
            url.host(),
            url.encodedPath(),
            call.request().networkType()
        )
        if (stat != null) {
            setCallStat(call, stat)
        }
    }

    fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        CallExtFunc.getTimeStat(call)?.connectEnd()
        val stat = getCallStat(call)
        if (stat != null) {
            val timeStat = CallExtFunc.getTimeStat(call)
            if (timeStat != null) {
                // If a first connect took 80 and a second takes 120, connectTime is already above
                // zero, so 120 goes into extraTime and connectTime becomes 120.
                val connectTime = timeStat.getConnectEndTime() - timeStat.getConnectStartTime()
                if (this.connectTime > 0) {
                    extraTime.setConnect(connectTime)
                }
                this.connectTime = connectTime
                stat.getQuicStat().setQuicConnectTime(connectTime)
            }
        }
    }

    fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        // The QUIC check reads the protocol recorded before this failure. Only afterwards is the
        // protocol overwritten, with "HTTP" as the fallback when none was negotiated.
        CallExtFunc.getTimeStat(call)?.connectFailed()
        val stat = CallExtFunc.getCallStat(call)
        if (stat != null) {
            stat.getCommonStat().setTargetIp(CallExtFunc.getTargetIp(call) ?: "")

            if (isQuic(stat.getCommonStat().getProtocol())) {
                stat.getQuicStat().setQuicRtt(CallExtFunc.getQuicRtt(call) ?: 0)
            }
            stat.getCommonStat().setProtocol(protocol?.name ?: "HTTP")
            // Flushes the repeated-phase durations gathered so far, so each connect outcome gets
            // its own extra-time entry.
            stat.getHttpStat().getExtraTimes().add(extraTime.toString())
            extraTime.reset()

            statHelper?.connFailed(
                stat, StringUtils.safeString(inetSocketAddress.address?.getHostAddress()), RouteType.Companion.fromValue(StringUtils.safeInt(CallExtFunc.getConnectRouteType(call))), ioe
            )
        }
    }

    fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
    }

    fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        CallExtFunc.getTimeStat(call)?.connectStart()

        // Clears the QUIC round-trip value before each connect attempt so a failure reports only
        // this attempt's figure.
        CallExtFunc.setQuicRtt(call, 0)
    }

    /**
     * Sets the network type on the call, the target IP on both the stat and the request, and the
     * negotiated protocol. That protocol decides the later QUIC-versus-HTTP branches.
     */
    fun connectionAcquired(call: Call, connection: Connection) {
        CallExtFunc.setNetworkType(call, connection.route().address().network)

        val sockaddr: InetAddress? = connection.route().socketAddress().address
        val targetIp = StringUtils.safeString(
            sockaddr?.getHostAddress()
        )
        val stat = getCallStat(call)
        if (stat != null) {
            stat.getCommonStat().setTargetIp(targetIp)
            stat.getCommonStat().setProtocol(StringUtils.safeString(connection.protocol()?.name))
            stat.getHttpStat().getExtraTimes().add(extraTime.toString())
            extraTime.reset()

            statHelper?.connAcquire(
                stat,
                StringUtils.safeString(
                    connection.route().socketAddress().address?.getHostAddress()
                ),
                RouteType.Companion.fromValue(StringUtils.safeInt(connection.route().dnsType)),
                connection.route().address().network
            )

            val addr: InetAddress? = connection.route().socketAddress().address
            if (addr != null) {
                // InetAddress.getHostName may do a reverse lookup when the address was built
                // without a host name.
                val domain = addr.hostName
                if (domain != null) {
                    stat.getQuicStat().setQuicDomain(domain)
                }
            }
        }
        // Runs even without a CallStat, so the request always carries the target IP, which is
        // empty when the address is null.
        RequestExtFunc.setTargetIp(call.request(), targetIp)
    }

    fun connectionReleased(call: Call, connection: Connection) {
    }

    /**
     * Same repeat rule as connectEnd: a second DNS duration in one attempt goes into extraTime and
     * replaces dnsTime.
     */
    fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        CallExtFunc.getTimeStat(call)?.dnsEnd()

        val stat = getCallStat(call)
        if (stat != null) {
            val dnsTimeStat = CallExtFunc.getTimeStat(call)
            if (dnsTimeStat != null) {
                val dnsTime = dnsTimeStat.getDnsEndTime() - dnsTimeStat.getDnsStartTime()
                if (this.dnsTime > 0) {
                    extraTime.setDns(dnsTime)
                }
                this.dnsTime = dnsTime
                stat.getQuicStat().setQuicDnsTime(dnsTime)
            }
        }
    }

    /**
     * Records the queried domain on the QUIC stat. connectionAcquired may later replace it with
     * the address's host name.
     */
    fun dnsStart(call: Call, domainName: String) {
        CallExtFunc.getTimeStat(call)?.dnsStart()

        val stat = getCallStat(call)
        if (stat != null) {
            stat.getQuicStat().setQuicDomain(domainName)
        }
    }

    /**
     * Only once more than one protocol has been recorded are the previous attempt's durations
     * saved and the state reset for the new stream.
     */
    fun newSteam(call: Call) {
        val stat = getCallStat(call)
        if (stat != null) {
            if (stat.getCommonStat().getProtocols().size > 1) {
                recordH2Time(stat)
                redirectReset(stat)
            }
        }
    }

    fun requestBodyEnd(call: Call, byteCount: Long) {
        CallExtFunc.getTimeStat(call)?.requestBodyEnd()
    }

    fun requestBodyStart(call: Call) {
        CallExtFunc.getTimeStat(call)?.requestBodyStart()
    }

    fun requestEnd(call: Call, success: Boolean) {
    }

    fun requestHeadersEnd(call: Call, request: Request) {
        CallExtFunc.getTimeStat(call)?.requestHeadersEnd()
    }

    fun requestHeadersStart(call: Call) {
        CallExtFunc.getTimeStat(call)?.requestHeadersStart()
    }

    fun responseBodyEnd(call: Call, byteCount: Long) {
        CallExtFunc.getTimeStat(call)?.responseBodyEnd()
    }

    fun responseBodyStart(call: Call) {
        CallExtFunc.getTimeStat(call)?.responseBodyStart()
    }

    fun responseEnd(call: Call, success: Boolean, response: Response?) {
    }

    /**
     * Header time runs from request start to the end of the response headers. For QUIC it is also
     * stored and the QUIC phase is closed as successful.
     */
    fun responseHeadersEnd(call: Call, response: Response) {
        CallExtFunc.getTimeStat(call)?.responseHeadersEnd()

        val stat = getCallStat(call)
        if (stat != null) {
            val code = StringUtils.safeInt(response.code)
            statHelper?.callResponseHeadersEnd(stat, code)
            val timeStat = CallExtFunc.getTimeStat(call)
            if (timeStat != null) {
                if (isQuic(stat.getCommonStat().getProtocol())) {
                    stat.getQuicStat()
                        .setQuicHeaderTime(timeStat.getResponseHeadersEndTime() - timeStat.getRequestStartTime())
                    statHelper?.callQuicEnd(stat, true)
                }
                // Stored for recordH2Time below, and for newSteam when a later stream follows.
                responseHeaderTime = timeStat.getResponseHeadersEndTime() - timeStat.getRequestStartTime()
            }

            // 3xx responses do not end the call
            if (code !in 300..399) {
                // For a status such as 200 the attempt is recorded and the call ended
                // successfully. A 302 skips this block and leaves the stat open.
                recordH2Time(stat)
                statHelper?.callEnd(stat, true)
                stat.setBodyException(true)
            }
        }
    }

    /**
     * Request time is the gap between request start and the first response header.
     */
    fun responseHeadersStart(call: Call) {
        CallExtFunc.getTimeStat(call)?.responseHeadersStart()

        val stat = getCallStat(call)
        if (stat != null) {
            val timeStat = CallExtFunc.getTimeStat(call)
            if (timeStat != null) {
                requestTime = timeStat.getResponseHeadersStartTime() - timeStat.getRequestStartTime()
            }
        }
    }

    /**
     * Same repeat rule as connectEnd: a second handshake in one attempt goes into extraTime, and
     * tlsTime takes the newer value.
     */
    fun secureConnectEnd(call: Call, handshake: Handshake?) {
        CallExtFunc.getTimeStat(call)?.secureConnectEnd()

        val stat = CallExtFunc.getCallStat(call)
        if (stat != null) {
            val timeStat = CallExtFunc.getTimeStat(call)
            if (timeStat != null) {
                val handshakeTime = timeStat.getSecureConnectEndTime() - timeStat.getSecureConnectStartTime()
                if (tlsTime > 0) {
                    extraTime.setTls(handshakeTime)
                }
                tlsTime = handshakeTime
            }
        }
    }

    fun secureConnectStart(call: Call) {
        CallExtFunc.getTimeStat(call)?.secureConnectStart()
    }
}
