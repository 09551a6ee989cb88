package com.heytap.common.f

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Adds query parameters to a URL, URL-encoded, keeping the query it has.
 */
class UrlBuilder(private val url: String) {
    private val params = LinkedHashMap<String, String>()

    fun addParams(params: Map<String, String>) = apply { this.params.putAll(params) }

    fun build(): String = url.toHttpUrl().newBuilder().apply {
        params.forEach { (name, value) -> addQueryParameter(name, value) }
    }.build().toString()
}
