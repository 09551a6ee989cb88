package com.heytap.nearx.okhttp.extension.gslbconfig

import com.heytap.nearx.tangramconfig.api.Observable

/**
 * Cloud config service of the "GSLB" config.
 */
interface GslbUpdate {
    val gslbOb: Observable<List<GslbEntity>>
}
