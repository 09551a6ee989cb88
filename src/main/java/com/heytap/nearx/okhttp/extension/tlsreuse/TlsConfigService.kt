/*
 * Declares the "TlsReuseConfig" service and its per-host entry, which TlsConfigLogic observes.
 */
package com.heytap.nearx.okhttp.extension.tlsreuse

import com.heytap.annotation.Keep
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.api.Observable

/**
 * Cloud config service of the "TlsReuseConfig" config.
 */
interface TlsConfigService {
    val tlsOb: Observable<List<TlsConfigEntity>>
}

/**
 * enable is kept as the text the config gives; unset fields are empty strings.
 */
@Keep
data class TlsConfigEntity(
    @FieldIndex(index = 1)
    val host: String = "",
    @FieldIndex(index = 2)
    val enable: String = ""
)
