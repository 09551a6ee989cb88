/*
 * Small helpers for the running process: whether the caller is on the main thread, the application
 * context, and the process name.
 */
package com.heytap.nearx.tangramconfig.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Looper
import android.os.Process

object ProcessNames {

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun applicationContext(ctx: Context): Context? = ctx.applicationContext

    /** The name of this process; the package name when the system gives none. */
    fun currentProcessName(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P the system call is tried first, and a null or empty name falls
            // through to the lookup below.
            Application.getProcessName()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        val pid = Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Looks up this pid among the running processes; with no manager, no list or no match, the
        // package name is returned.
        return manager?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
            ?: context.packageName
    }
}
