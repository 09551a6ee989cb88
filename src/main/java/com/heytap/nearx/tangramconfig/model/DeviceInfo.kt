package com.heytap.nearx.tangramconfig.model

import android.content.Context
import android.os.Build

/** Facts of this device and app that the match conditions carry. */
class DeviceInfo(context: Context) {

    /** Retries of a config request when the Builder sets none. */
    val defaultRetryCount: Int = 3

    /** The system's HyperOS version: none is known to this library, so empty. */
    val hyper: String = ""

    /** The app's version name. */
    val versionName: String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /** The version name the default conditions match by: the app's own. */
    val defaultVersionName: String = versionName

    /** The device serial number, empty without the permission to read it. */
    val serialNo: String = try {
        Build.getSerial()
    } catch (e: Exception) {
        ""
    }
}
