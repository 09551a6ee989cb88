package com.heytap.common.iinterface

import com.heytap.nearx.taphttp.core.HeyCenter

object UserAgent {
    private const val USER_AGENT = "User-Agent"

    /**
     * Puts [userAgent] as the User-Agent header on the centre's requests.
     */
    fun setUserAgent(center: HeyCenter, userAgent: String) {
        center.addRequestHeaderHandle(object : RequestHeaderHandler {
            override fun addRequestHeader(url: String): Map<String, String> = mapOf(USER_AGENT to userAgent)
        })
    }
}
