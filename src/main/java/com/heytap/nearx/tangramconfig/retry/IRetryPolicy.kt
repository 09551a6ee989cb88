package com.heytap.nearx.tangramconfig.retry

import android.content.Context
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * How often a failed update check is tried again (the IRetryPolicy service). The controller
 * attaches it when it starts; without one registered no update runs.
 */
interface IRetryPolicy {

    fun attach(ctrl: CloudConfigCtrl, context: Context, maxRetryCount: Int)

    /** Retries after a failed update check, on top of the first try. */
    fun retryTimes(): Int
}
