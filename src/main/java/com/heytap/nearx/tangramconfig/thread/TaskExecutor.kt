package com.heytap.nearx.tangramconfig.thread

import java.util.concurrent.Executors

/**
 * The background thread of the config library: blocks run one after another, in order.
 */
object TaskExecutor {

    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "TangramConfig-task").apply { isDaemon = true }
    }

    fun execute(block: () -> Unit) {
        executor.execute(block)
    }
}
