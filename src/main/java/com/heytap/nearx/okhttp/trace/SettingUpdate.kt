package com.heytap.nearx.okhttp.trace

import com.heytap.annotation.Keep
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.api.Observable

/**
 * Cloud config service of the trace settings (its key is the trace config's cloudKey()).
 */
interface SettingUpdate {
    val settingOb: Observable<List<TraceSettingEntity>>
}

/**
 * The percentage (0 to 100) of the calls to [host] that are traced.
 */
@Keep
data class TraceSettingEntity(
    @FieldIndex(index = 1)
    val host: String = "",
    @FieldIndex(index = 2)
    val sampleRatio: String = ""
)
