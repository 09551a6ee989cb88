package com.heytap.nearx.taphttp.statitics

import android.content.Context
import java.io.File

/**
 * Collects the exceptions that end a thread of the app: each is appended, with the app code, to
 * the file "okhttp_exceptions.log" of the app's files before the handler found in place runs.
 */
object TrackException {
    private var installed = false

    @Synchronized
    fun initExceptionProcess(context: Context, appCode: Int) {
        if (installed) {
            return
        }
        installed = true
        val file = File(context.filesDir, "okhttp_exceptions.log")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching { file.appendText("${System.currentTimeMillis()} $appCode ${thread.name} ${e.stackTraceToString()}\n") }
            previous?.uncaughtException(thread, e)
        }
    }
}
