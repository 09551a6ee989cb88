/*
 * Static helpers decide whether a failed call is retried, build follow-up requests for status 399
 * and 389, and rewrite routes to the IP named in the TAP-RETRY-IP header. Each per-request
 * TriState override is resolved against the OkHttpClient default. State is kept on the request
 * itself: a retry count through RequestExtFunc, and counters and the retry code in the
 * RequestAttachInfo tag. A 399 follow-up carries TAP-RETRY-IP, which changeRouteForRetry later
 * reads to point every direct route at that IP. Pooled connections are evicted after most IO
 * failures and after 5xx responses.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.common.bean.RequestAttachInfo
import com.heytap.common.bean.TriState
import com.heytap.common.interfaces.RetryController
import com.heytap.common.util.ConfigResult
import com.heytap.common.util.IpUtils
import com.heytap.common.util.NumberUtils
import com.heytap.nearx.okhttp.extension.retry.RetryLogic
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.okhttp3.internal.connection.RouteException
import com.heytap.nearx.okhttp3.internal.connection.RouteSelector
import com.heytap.nearx.okhttp3.internal.connection.StreamAllocation
import com.heytap.nearx.okhttp3.internal.http2.StreamResetException
import com.heytap.nearx.okhttp3.internal.http3.QuicTimeoutRetryException
import com.heytap.nearx.taphttp.core.HeyCenter

import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException

class RetryStub {
    companion object {
        @JvmStatic
        fun canRecover(heyCenter: HeyCenter?, chain: Interceptor.Chain, exception: IOException): Boolean {
            // Only exceptions whose message mentions "connect", or an UnknownHostException, are
            // candidates; a read timeout whose message is "timeout" returns false and no counter
            // is touched.
            if (exception.message?.contains("connect") != true && exception !is UnknownHostException) {
                return false
            }

            val logger = heyCenter?.logger
            val request = chain.request()
            val retryTime = RequestExtFunc.getRetryTime(request)
            val controlRequestRetryTime =
                heyCenter?.getComponent(RetryController::class.java)?.getRetryTimes(request.url.host())

            val iPRetryTime: Int? =
                heyCenter?.getComponent(RetryLogic::class.java)?.isRetry(request.url.host())

            // 选择最大的重试次数
            val maxRetryTime = if (controlRequestRetryTime != null && iPRetryTime != null) {
                maxOf(controlRequestRetryTime, iPRetryTime)
            } else {
                // When only one source gives a count, that count is used; when neither does, the
                // limit is 0 and no retry happens.
                controlRequestRetryTime ?: iPRetryTime ?: 0
            }

            // retryTime counts retries already made: with a limit of 2, a retryTime of 0 or 1
            // proceeds, and a retryTime of 2 stops.
            if (maxRetryTime <= retryTime) {
                return false
            }
            // The count is stored before returning true, so the next failure of this request is
            // checked against the new value.
            RequestExtFunc.setRetryTime(
                request,
                retryTime + 1
            )
            logger?.debug(
                "RetryStub Custom", "enterRetry start ,number ${retryTime + 1} of retry times , url is ${request.url}"
            )
            RequestExtFunc.setRetryStatus(request)
            return true
        }

        @JvmStatic
        fun retryOnConnectionFailure(
            request: Request,
            client: OkHttpClient
        ): Boolean {
            val attachInfo = request.tag(RequestAttachInfo::class.java)

            // A missing tag or a null field falls to the else branch and gives false, whereas the
            // two redirect methods below fall back to the client default when the tag is missing.
            return when (attachInfo?.retryOnConnectionFailure) {
                TriState.NONE -> {
                    client.retryOnConnectionFailure()
                }
                TriState.TRUE -> {
                    true
                }
                else -> {
                    false
                }
            }

        }

        @JvmStatic
        fun followSslRedirects(
            request: Request,
            client: OkHttpClient
        ): Boolean {
            val attachInfo = request.tag(RequestAttachInfo::class.java)
            // With no tag, or with NONE, the client setting decides; otherwise only TRUE gives
            // true.
            return if (attachInfo == null || attachInfo.followSslRedirects === TriState.NONE) {
                client.followSslRedirects()
            } else attachInfo.followSslRedirects === TriState.TRUE
        }

        @JvmStatic
        fun followRedirects(
            request: Request,
            client: OkHttpClient
        ): Boolean {
            val attachInfo = request.tag(RequestAttachInfo::class.java)
            return if (attachInfo == null || attachInfo.followRedirects === TriState.NONE) {
                client.followRedirects()
            } else attachInfo.followRedirects === TriState.TRUE
        }

        @JvmStatic
        fun buildRetryRequest(
            heyCenter: HeyCenter?,
            streamAllocation: StreamAllocation?,
            route: Route?,
            userResponse: Response
        ): Request? {
            val logger = heyCenter?.logger
            var followUp: Request? = null
            val request = userResponse.request()

            val responseCode = userResponse.code()
            val component =
                heyCenter?.getComponent(RetryController::class.java)
            when (responseCode) {
                // The follow-up is a copy of the request, so its existing headers carry over;
                // MAX-RETRY is always added, and noNewStreams keeps the follow-up off the current
                // connection.
                399 -> {
                    // remove connect
                    val retryIpHeader: String? = userResponse.header("TAP-RETRY-IP")
                    val appIP = getRetryIp(retryIpHeader)
                    val newBuilder = request.newBuilder()
                    // When the response has no usable IP, neither Last-Ip nor a new TAP-RETRY-IP
                    // is set, but any TAP-RETRY-IP already on the request stays.
                    if (!appIP.isNullOrEmpty()) {
                        route?.socketAddress()?.address?.hostAddress?.apply {
                            newBuilder.header("Last-Ip", this)
                        }
                        newBuilder.header("TAP-RETRY-IP", appIP!!)
                    }
                    newBuilder.header("MAX-RETRY", "TRUE")
                    streamAllocation?.noNewStreams()
                    logger?.debug("RetryStub", "$responseCode code clear the connection")
                    followUp = newBuilder.build()
                }
                // notifyRetry runs on every 389 response, before the once-only check on
                // serverRetryCounter.
                389 -> {
                    component?.notifyRetry(request.url.host())
                    val attachInfo = request.tag(RequestAttachInfo::class.java)
                    val serverRetryCounter = attachInfo?.serverRetryCounter
                    // With no counter, the else branch runs and re-sends the same request without
                    // recording that it did so.
                    if (serverRetryCounter != null && NumberUtils.orZero(serverRetryCounter.count) > 0) {
                        // retry one time
                        logger?.warn("RetryStub", "389 retry just only once")
                    } else {
                        serverRetryCounter?.count = 1
                        streamAllocation?.noNewStreams()
                        logger?.debug("RetryStub", "$responseCode code clear the connection")
                        followUp = request
                    }
                }
            }
            // Any code other than 399 or 389 gives null.
            return followUp

        }

        /**
         * Splits a comma list, trims each entry and keeps only valid IPs, so "a, junk, b" leaves
         * two candidates; the result is the entry at the index ConfigResult.nextIndex returns over
         * a shuffled copy.
         */
        private fun getRetryIp(ipHeaderValue: String?): String? {
            if (ipHeaderValue.isNullOrEmpty()) {
                return null
            }

            val ips = ArrayList<String>()
            ipHeaderValue.split(",").map { it.trim() }.forEach {
                if (IpUtils.isIp(it) && it.trim().isNotEmpty()) {
                    ips.add(it)
                }
            }
            if (ips.isEmpty()) {
                return null
            }

            val shuffledIPList = ips.shuffled()
            val randomId = ConfigResult.nextIndex(shuffledIPList.size)
            return shuffledIPList[randomId]
        }


        @JvmStatic
        fun evictWhenException(
            exception: Exception,
            okHttpClient: OkHttpClient,
            streamAllocation: StreamAllocation?
        ) {
            // Evict connection if there is a failure.
            if (exception is RouteException
                || exception is IOException && (exception !is StreamResetException && exception !is QuicTimeoutRetryException)
            ) {
                // StreamResetException and QuicTimeoutRetryException keep the connection pooled;
                // RouteException and every other IOException evict it, but only when the
                // allocation has an address.
                if (streamAllocation?.address != null) {
                    okHttpClient.connectionPool().evict(streamAllocation.connection())
                }
            }
        }

        @JvmStatic
        fun evictWhenServerError(
            userResponse: Response?,
            okHttpClient: OkHttpClient,
            streamAllocation: StreamAllocation?
        ) {
            // Only codes of 500 and above evict here; 399 and 389 responses are handled in
            // buildRetryRequest instead.
            if (userResponse != null && userResponse.code >= 500) {
                if (streamAllocation?.address != null) {
                    okHttpClient.connectionPool().evict(streamAllocation.connection())
                }
            }
        }

        /**
         * Returns a selection of rewritten routes only for requests whose tag has retryCode 399;
         * every other request gets null.
         */
        fun changeRouteForRetry(
            request: Request,
            routeSelection: RouteSelector.Selection?,
            selectedRoute: Route?
        ): RouteSelector.Selection? {
            var newRoutes: List<Route>? = null
            val retryCode = request.tag(RequestAttachInfo::class.java)?.retryCode
            if (retryCode != 399) {
                return null
            }

            val configIPList = request.header("TAP-RETRY-IP")
            val retryCounter = request.tag(RequestAttachInfo::class.java)?.ipRetryCounter

            // ipRetryCounter allows a single rerouted attempt, and a second one throws. With no
            // counter, the count reads as 0 and nothing is recorded.
            if (retryCounter?.count.let { it ?: 0 } > 0) {
                throw InterruptedIOException("399 cant't retry more than once")
            }
            retryCounter?.count = 1

            if (configIPList != null) {
                // Only the first comma entry is used, and unlike getRetryIp it is not trimmed.
                val ips = configIPList.split(",".toRegex())
                val appIP = ips.firstOrNull()

                // check ip address
                if (appIP != null && IpUtils.isIp(appIP)) {
                    val allRoutes = routeSelection?.getAll()
                    if (allRoutes != null) {
                        // Every route in the current selection gets the same IP and keeps its own
                        // proxy and port.
                        newRoutes = allRoutes.map {
                            convertRoute(it, appIP)
                        }
                    } else if (selectedRoute != null) {
                        newRoutes = listOf(selectedRoute.let { convertRoute(it, appIP) })
                    }
                }
            }

            // Null when the header is missing, the first entry is not an IP, or no routes were
            // available.
            if (newRoutes == null || newRoutes.isEmpty()) {
                return null;
            }

            return RouteSelector.Selection(newRoutes)
        }

        /**
         * Only DIRECT routes are rewritten; a proxied route is returned unchanged.
         */
        private fun convertRoute(routeIt: Route, ip: String): Route {
            val address = routeIt.address()
            val domain = address.url().host()
            val proxy = routeIt.proxy()
            var oldSocketAddres = routeIt.socketAddress()

            if (proxy.type() == Proxy.Type.DIRECT) {
                var inetAddress: InetAddress? = null
                when {
                    IpUtils.isIpv4(ip) -> {
                        // getByAddress attaches the request's host name to the given bytes without
                        // a DNS lookup; getByName on an IPv6 literal likewise parses it without a
                        // lookup.
                        inetAddress = InetAddress.getByAddress(domain, IpUtils.ipToBytes(ip))
                    }
                    IpUtils.isIpv6(ip) -> {
                        inetAddress = InetAddress.getByName(ip)
                    }
                    else -> {}
                }

                // The port comes from the original route, so only the target address changes.
                oldSocketAddres = InetSocketAddress(inetAddress, oldSocketAddres.port)
                return Route(address, proxy, oldSocketAddres)
            }

            return routeIt
        }
    }

}
