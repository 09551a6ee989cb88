/*
 * Holds one retry rule, a host and its retry count as text, both empty by default.
 */
package com.heytap.nearx.okhttp.extension.retry

import com.heytap.annotation.Keep
import com.heytap.nearx.tangramconfig.anotation.FieldIndex

@Keep
data class RetryEntity(
    @FieldIndex(index = 1)
    val retryUrl: String = "",
    @FieldIndex(index = 2)
    val retryCount: String = ""
)
