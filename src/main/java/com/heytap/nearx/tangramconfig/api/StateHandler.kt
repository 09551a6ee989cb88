package com.heytap.nearx.tangramconfig.api

import com.heytap.nearx.tangramconfig.bean.NotifyScheduler
import com.heytap.nearx.tangramconfig.bean.SenderResult

/**
 * Gets the controller's state notices (CloudConfigCtrl.notifyDelayed), e.g. 1 when an update check
 * starts and 100 when it is refused.
 */
interface StateHandler {

    fun onStateChanged(scheduler: NotifyScheduler, result: SenderResult)

    companion object {
        private val DEFAULT = object : StateHandler {
            override fun onStateChanged(scheduler: NotifyScheduler, result: SenderResult) {}
        }

        @JvmStatic
        fun defaultHandler(): StateHandler = DEFAULT
    }
}
