/*
 * Reads two channel strings from the application's manifest meta-data, each empty when it can't be
 * found.
 */
package com.heytap.nearx.tangramconfig.util

import android.content.Context
import android.content.pm.PackageManager

/** The app's distribution channels, from its manifest meta-data ("" when absent). */
object ChannelReader {

    class Channel(val ctsChannel: String, val customizedChannel: String)

    fun read(context: Context): Channel {
        val meta = try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        } catch (e: PackageManager.NameNotFoundException) {
            // Without this package, or without meta-data, meta is null and both channels are
            // empty; a value that is not a string also reads as null.
            null
        }
        return Channel(meta?.getString("ctsChannel") ?: "", meta?.getString("customizedChannel") ?: "")
    }
}
