package com.heytap.nearx.tangramconfig.util

import android.util.Log

object DebugUtil {
    /** On when the device has the log tag "CloudConfig" at VERBOSE (`setprop log.tag.CloudConfig VERBOSE`). */
    fun isDebugEnabled(): Boolean = Log.isLoggable("CloudConfig", Log.VERBOSE)
}
