package com.heytap.nearx.okhttp.extension.hubble.cloudconfig

import com.heytap.annotation.Keep
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.api.Observable

/**
 * Cloud config service of the "HubbleConfig" config.
 */
interface HubbleConfigService {
    val hubbleOb: Observable<List<HubbleConfigEntity>>
}

/** The hubble switch: while off, no hubble figures are stored. */
@Keep
data class HubbleConfigEntity(
    @FieldIndex(index = 1)
    val enable: Boolean = false
)
