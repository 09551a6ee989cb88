/*
 * Reads the package name from the given context.
 */
package com.heytap.nearx.tangramconfig.util

import android.content.Context

object AppInfoUtil {
    fun packageName(context: Context): String? = context.packageName
}
