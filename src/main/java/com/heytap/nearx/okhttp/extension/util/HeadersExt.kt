package com.heytap.nearx.okhttp.extension.util

import com.heytap.nearx.okhttp3.Headers

fun Map<String, String>.toHeaders(): Headers = Headers.of(this)

/** Each header name with its values joined by commas. */
fun Headers.toMap(): Map<String, String> = names().associateWith { values(it).joinToString(",") }
