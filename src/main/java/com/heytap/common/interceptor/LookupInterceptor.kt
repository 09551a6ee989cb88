package com.heytap.common.interceptor

import com.heytap.common.bean.DnsRequest
import com.heytap.common.bean.DnsResult
import java.net.UnknownHostException

/**
 * One step around a host lookup. The interceptors run in the order they were added to the
 * HeyCenter; each calls [Chain.proceed] to get the result of the steps after it, the last of which
 * resolves the host.
 */
interface LookupInterceptor {

    @Throws(UnknownHostException::class)
    fun intercept(chain: Chain): DnsResult

    interface Chain {
        fun request(): DnsRequest

        @Throws(UnknownHostException::class)
        fun proceed(request: DnsRequest): DnsResult
    }
}
