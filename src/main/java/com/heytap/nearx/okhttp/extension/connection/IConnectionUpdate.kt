/*
 * Declares the "ConnectionsConfig" service that ConnectionConfigLogic observes and the per-host
 * entry it delivers.
 */
package com.heytap.nearx.okhttp.extension.connection

import com.heytap.annotation.Keep
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.api.Observable

/**
 * Cloud config service of the "ConnectionsConfig" config.
 */
interface IConnectionUpdate {
    val connectionOb: Observable<List<ConnectionEntity>>
}

/**
 * keepAliveSeconds arrives as text; unset fields stay empty strings.
 */
@Keep
data class ConnectionEntity(
    @FieldIndex(index = 1)
    val host: String = "",
    @FieldIndex(index = 2)
    val keepAliveSeconds: String = ""
)
