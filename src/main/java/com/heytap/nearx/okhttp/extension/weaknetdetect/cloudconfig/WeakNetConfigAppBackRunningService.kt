package com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig

import com.heytap.nearx.tangramconfig.api.Observable

/**
 * Cloud config service of the "WeakNetDetect_AppBackRunningDetect" config.
 */
interface WeakNetConfigAppBackRunningService {
    val appBackRunningOb: Observable<List<WeakNetAppBackRunningEntity>>
}
