package com.heytap.common.iinterface

/**
 * Gives the headers to put on a request to [url]; an empty value removes that header.
 */
interface RequestHeaderHandler {
    fun addRequestHeader(url: String): Map<String, String>
}
