package com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig

import com.heytap.annotation.Keep
import com.heytap.nearx.tangramconfig.anotation.FieldIndex

/**
 * The "WeakNetDetect_AppRunningDetect" config: whether the DNS, connect and header times are judged,
 * how many samples of one kind make a judgement, and the mean time (ms) from which it is weak.
 */
@Keep
data class WeakNetAppRunningEntity(
    @FieldIndex(index = 1)
    val enable: Boolean = false,
    @FieldIndex(index = 2)
    val sampleCount: Int = 10,
    @FieldIndex(index = 3)
    val weakRtt: Long = 300
)
