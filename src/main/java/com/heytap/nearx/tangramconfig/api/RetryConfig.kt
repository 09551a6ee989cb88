package com.heytap.nearx.tangramconfig.api

/**
 * The controller's retry settings, handed out by CloudConfigCtrl.getRetry().
 */
class RetryConfig {
    companion object {
        @JvmStatic
        fun defaultConfig(): RetryConfig = RetryConfig()
    }
}
