/*
 * Declares the "CallTimeoutsConfig" service that TimeoutsLogic observes and the per-host entry it
 * delivers.
 */
package com.heytap.nearx.okhttp.extension.timeouts

import com.heytap.annotation.Keep
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.api.Observable

/**
 * Cloud config service of the "CallTimeoutsConfig" config.
 */
interface ITimeoutsUpdate {
    val timeoutsOb: Observable<List<TimeoutsEntity>>
}

/**
 * callTimeoutMillis arrives as text; unset fields stay empty strings.
 */
@Keep
data class TimeoutsEntity(
    @FieldIndex(index = 1)
    val host: String = "",
    @FieldIndex(index = 2)
    val callTimeoutMillis: String = ""
)
