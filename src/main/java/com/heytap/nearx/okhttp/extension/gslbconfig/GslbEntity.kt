/*
 * Pairs a URL with a mutable gslbValue, each tagged with a field index for config mapping.
 */
package com.heytap.nearx.okhttp.extension.gslbconfig

import com.heytap.annotation.Keep
import com.heytap.nearx.tangramconfig.anotation.FieldIndex

@Keep
data class GslbEntity(
    @FieldIndex(index = 1)
    val url: String = "",

    @FieldIndex(index = 2)
    var gslbValue: String = ""
)
