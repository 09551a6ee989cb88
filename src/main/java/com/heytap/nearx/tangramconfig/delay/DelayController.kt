package com.heytap.nearx.tangramconfig.delay

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.kit.ResultCallback
import com.heytap.nearx.tangramconfig.task.ConfigFileManager

/**
 * The delayed-fetch channel. This library has none, so it is never enabled: the controller always
 * takes its normal update path, and a fetch answers null at once.
 */
class DelayController(ctrl: CloudConfigCtrl, dirConfig: ConfigFileManager) {

    fun start() {}

    fun isEnabled(): Boolean = false

    fun fetch(version: Int, callback: ResultCallback<String>) {
        callback.onResult(null)
    }
}
