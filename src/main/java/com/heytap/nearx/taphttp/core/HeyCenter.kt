/*
 * Holds the network setup of one client and resolves hosts through a chain of interceptors.
 * Services live in the companion's map and are shared across the process; components, lookup
 * interceptors, event listeners and header handlers belong to the instance. lookup snapshots the
 * interceptors and runs them as a chain whose last link asks the DnsService component, or else the
 * system resolver. The lists are copy-on-write, so entries can be added while a lookup, dispatch
 * or handler read is iterating, and each iteration sees the list as it was when it began.
 */
package com.heytap.nearx.taphttp.core

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.NetworkEvent
import com.heytap.common.bean.DnsRequest
import com.heytap.common.bean.DnsResult
import com.heytap.common.event.EventCall
import com.heytap.common.event.NetworkEventListener
import com.heytap.common.iinterface.DnsService
import com.heytap.common.iinterface.RequestHeaderHandler
import com.heytap.common.iinterface.ResponseHeaderHandler
import com.heytap.common.interceptor.LookupInterceptor
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.httpdns.IpInfo

/**
 * The network centre of one client: its components, lookup interceptors, network event listeners
 * and header handlers. Services are process-wide, shared by every centre.
 */
class HeyCenter(val context: Context, val logger: Logger) {

    companion object {
        /**
         * Keyed by class, so a second addService for the same class replaces the first.
         */
        private val services = ConcurrentHashMap<Class<*>, Any>()

        /** The shared pool for the library's background work. */
        val IOExcPool: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "HeyCenter-IO").apply { isDaemon = true }
        }

        fun <T> addService(clazz: Class<T>, impl: T) {
            services[clazz] = impl as Any
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> getService(clazz: Class<T>): T? = services[clazz] as T?
    }

    private val components = ConcurrentHashMap<Class<*>, Any>()
    private val lookupInterceptors = CopyOnWriteArrayList<LookupInterceptor>()
    private val eventListeners = CopyOnWriteArrayList<NetworkEventListener>()
    private val reqHeaderHandlers = CopyOnWriteArrayList<RequestHeaderHandler>()
    private val rspHeaderHandlers = CopyOnWriteArrayList<ResponseHeaderHandler>()

    fun <T> regComponent(clazz: Class<T>, impl: T) {
        // Registering again under the same class replaces the earlier implementation for this
        // centre only.
        components[clazz] = impl as Any
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getComponent(clazz: Class<T>): T? = components[clazz] as T?

    fun addLookupInterceptors(interceptor: LookupInterceptor) {
        lookupInterceptors.add(interceptor)
    }

    /**
     * Resolves [host] through the lookup interceptors, in the order they were added, around the
     * resolving step: the DnsService component when one is registered, else the system resolver
     * (one record per address).
     */
    @Throws(UnknownHostException::class)
    fun lookup(host: String): DnsResult {
        val request = DnsRequest(DnsRequest.Target(host))
        // The copy means an interceptor added during a lookup joins only later lookups. The chain
        // starts at index 0 with the original request.
        return LookupChain(lookupInterceptors.toList(), 0, request).proceed(request)
    }

    /**
     * One link per position. proceed at index i hands interceptor i a new link at i + 1, so an
     * interceptor continues by calling proceed on the chain it gets, possibly with a changed
     * request. With interceptors A and B, A gets the link at 1 and its proceed calls B with the
     * link at 2, whose proceed resolves.
     */
    private inner class LookupChain(
        private val interceptors: List<LookupInterceptor>,
        private val index: Int,
        private val request: DnsRequest
    ) : LookupInterceptor.Chain {

        /**
         * This is the request this link was built with, which is what the previous interceptor
         * passed on.
         */
        override fun request() = request

        override fun proceed(request: DnsRequest): DnsResult {
            if (index < interceptors.size) {
                return interceptors[index].intercept(LookupChain(interceptors, index + 1, request))
            }
            // The host comes from the request passed to proceed, so a target rewritten by an
            // interceptor is the one resolved.
            val host = request.target().host()
            // Only a missing component falls back to the system: an empty list from a registered
            // service is used as it is. getAllByName throws UnknownHostException for a host it
            // can't resolve, and that passes out through every interceptor that doesn't catch it.
            val records = getComponent(DnsService::class.java)?.lookup(host)
                ?: InetAddress.getAllByName(host).map { address ->
                    IpInfo(host = host, ip = address.hostAddress ?: "").apply {
                        // Each record carries its single address, both as a one-element list and
                        // as the address itself.
                        inetAddressList = CopyOnWriteArrayList(listOf(address))
                        inetAddress = address
                    }
                }
            return DnsResult.Builder().addresses(records).build()
        }
    }

    fun registerEvent(listener: NetworkEventListener) {
        eventListeners.add(listener)
    }

    /** Fires [event] with its arguments to every registered listener. */
    fun dispatchNetworkEvent(event: NetworkEvent, call: EventCall, vararg res: Any?) {
        // Listeners run in the order they were registered, on the caller's thread; an exception
        // from one stops those after it.
        eventListeners.forEach { it.onEvent(event, call, *res) }
    }

    fun addRequestHeaderHandle(handler: RequestHeaderHandler) {
        reqHeaderHandlers.add(handler)
    }

    /**
     * This is the live list, so handlers added later appear in it.
     */
    fun getReqHeaderInterceptors(): List<RequestHeaderHandler> = reqHeaderHandlers

    fun addResponseHeaderInterceptors(handler: ResponseHeaderHandler) {
        rspHeaderHandlers.add(handler)
    }

    fun getRspHeaderInterceptors(): List<ResponseHeaderHandler> = rspHeaderHandlers
}
