/*
 * Keeps a list of StateHandlers and passes each scheduler and result pair to them one after
 * another. Registering and sending may happen on different threads at once.
 */
package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.StateHandler
import com.heytap.nearx.tangramconfig.bean.NotifyScheduler
import com.heytap.nearx.tangramconfig.bean.SenderResult
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands the controller's state notices to every registered StateHandler, on the calling thread.
 */
class NotifyHandler(ctrl: CloudConfigCtrl) {

    private val handlers = CopyOnWriteArrayList<StateHandler>()

    fun register(handler: StateHandler) {
        // addIfAbsent keeps duplicates out, so a handler registered twice is still called only
        // once per send.
        handlers.addIfAbsent(handler)
    }

    fun send(scheduler: NotifyScheduler, result: SenderResult) {
        // CopyOnWriteArrayList iterates over a snapshot, so a handler registered during a send is
        // left out of that send.
        handlers.forEach { it.onStateChanged(scheduler, result) }
    }
}
