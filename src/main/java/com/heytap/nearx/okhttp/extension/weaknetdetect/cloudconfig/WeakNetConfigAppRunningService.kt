package com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig

import com.heytap.nearx.tangramconfig.api.Observable

/**
 * Cloud config service of the "WeakNetDetect_AppRunningDetect" config.
 */
interface WeakNetConfigAppRunningService {
    val appRunningOb: Observable<List<WeakNetAppRunningEntity>>
}
