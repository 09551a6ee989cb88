package com.heytap.nearx.okhttp.extension.util

import com.heytap.nearx.okhttp3.Response

/**
 * TAP-APP-CONF-VER carries "<productId>:<version>" entries, comma-separated, one per product.
 */
object HeaderUtils {

    /**
     * The TAP-APP-CONF-VER value to send: the entries the request had, less any for the product of
     * [value], then [value]. A follow-up of a request that sent it thus sends it once.
     */
    fun handleRequestHeader(value: String, headerList: MutableList<String>): String {
        val productId = value.substringBefore(':')
        val entries = headerList.flatMap { it.split(",") }.map { it.trim() }
            .filter { it.isNotEmpty() && it.substringBefore(':') != productId }
        return (entries + value).joinToString(",")
    }

    /**
     * The response goes on as it came: the response header handlers have already read its
     * TAP-APP-CONF-VER, and the value sent is not needed here.
     */
    fun handleResponseHeaders(response: Response, tapCloudHeader: String): Response = response
}
