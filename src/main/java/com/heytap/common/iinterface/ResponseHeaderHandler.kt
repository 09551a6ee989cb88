package com.heytap.common.iinterface

/**
 * Reads the headers of a response to [url] through [headerGet].
 */
interface ResponseHeaderHandler {
    fun handleRspHeader(url: String, headerGet: (String) -> String?)
}
