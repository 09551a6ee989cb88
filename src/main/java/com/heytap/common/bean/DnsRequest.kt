package com.heytap.common.bean

/**
 * A lookup that runs through the lookup interceptors: [target] names the host to resolve.
 */
class DnsRequest(private val target: Target) {

    fun target(): Target = target

    class Target(private val host: String) {
        fun host(): String = host
    }
}
