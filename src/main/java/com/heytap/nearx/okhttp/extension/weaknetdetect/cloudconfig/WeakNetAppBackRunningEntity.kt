package com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig

import com.heytap.annotation.Keep
import com.heytap.nearx.tangramconfig.anotation.FieldIndex

/**
 * The "WeakNetDetect_AppBackRunningDetect" config: whether failures and bandwidth are judged, how
 * many call outcomes make a failure judgement and the failure share from which it is weak, the time
 * (ms) between bandwidth detections and the speed (KB/s) under which it is weak.
 */
@Keep
data class WeakNetAppBackRunningEntity(
    @FieldIndex(index = 1)
    val enable: Boolean = false,
    @FieldIndex(index = 2)
    val sampleCount: Int = 10,
    @FieldIndex(index = 3)
    val weakLossRate: Double = 0.3,
    @FieldIndex(index = 4)
    val detectInterval: Long = 60_000,
    @FieldIndex(index = 5)
    val weakRxSpeed: Double = 50.0
)
