package com.heytap.nearx.tangramconfig.util

import android.content.Context

/** The package the configs are matched for, set when a controller starts. */
object PackageUtil {
    @Volatile
    var appPkg: String = ""
        private set

    fun init(context: Context, appPkg: String) {
        this.appPkg = appPkg
    }
}
