package com.heytap.nearx.tangramconfig.retry

import android.content.Context
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * Retries a failed update check at once, as many times as the match conditions' maxRetryCount
 * given at attach (none before it).
 */
class DefaultRetryPolicy : IRetryPolicy {

    @Volatile
    private var maxRetryCount = 0

    override fun attach(ctrl: CloudConfigCtrl, context: Context, maxRetryCount: Int) {
        this.maxRetryCount = maxRetryCount
    }

    override fun retryTimes(): Int = maxRetryCount
}
