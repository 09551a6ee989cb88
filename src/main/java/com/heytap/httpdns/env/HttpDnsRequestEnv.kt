package com.heytap.httpdns.env

/**
 * The environment and app key of the HTTP DNS manager.
 */
data class HttpDnsRequestEnv(val env: ApiEnv, val appKey: String)
