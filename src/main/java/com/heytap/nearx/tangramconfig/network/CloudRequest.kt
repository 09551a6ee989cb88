package com.heytap.nearx.tangramconfig.network

/**
 * A GET request to the config server: the url, its query params and headers. extras travel with the
 * request and come back in its CloudResponse.
 */
class CloudRequest(
    val url: String,
    val params: Map<String, String> = emptyMap(),
    val headers: Map<String, String> = emptyMap(),
    val extras: MutableMap<String, String> = mutableMapOf()
)
