package com.heytap.common.interfaces

/**
 * The app's say on connection retries, registered as a HeyCenter component: how many times a
 * request to a host may be retried, and a notice each time a server asks for a retry (389).
 */
interface RetryController {
    fun getRetryTimes(host: String): Int

    fun notifyRetry(host: String)
}
