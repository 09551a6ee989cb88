/*
 * Declares the "QuicConfig" service and its per-host entry, which QuicConfigLogic observes.
 */
package com.heytap.nearx.okhttp.extension.quicconfig

import com.heytap.annotation.Keep
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.api.Observable

/**
 * Cloud config service of the "QuicConfig" config.
 */
interface IQuicConfigUpdate {
    val quicOb: Observable<List<QuicConfigEntity>>
}

/**
 * enable is kept as the text the config gives; unset fields are empty strings.
 */
@Keep
data class QuicConfigEntity(
    @FieldIndex(index = 1)
    val host: String = "",
    @FieldIndex(index = 2)
    val enable: String = ""
)
