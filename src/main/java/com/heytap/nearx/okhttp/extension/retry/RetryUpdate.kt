package com.heytap.nearx.okhttp.extension.retry

import com.heytap.nearx.tangramconfig.api.Observable

/**
 * Cloud config service of the "RetryUrl" config.
 */
interface RetryUpdate {
    val urlOb: Observable<List<RetryEntity>>
}
