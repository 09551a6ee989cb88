/*
 * Answers DeviceInfo queries by asking Android's ConnectivityManager and TelephonyManager afresh
 * on each call, with nothing cached. The network type comes from the active network's transport
 * capabilities, and a missing permission only turns it into "UNKNOWN" with a logged warning.
 */
package com.heytap.common.provider

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import com.heytap.common.Logger
import com.heytap.common.device.DeviceInfo

/**
 * Reads the network type and ISP from Android at each call. Without the network-state permission
 * the type is "UNKNOWN".
 */
class DeviceInfoProvider(private val context: Context, private val logger: Logger) : DeviceInfo {

    override fun getNetworkType(): String {
        return try {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork)
            // The checks run in order, so a network that reports both Wi-Fi and cellular
            // transports counts as "WIFI". A missing manager or no active network gives null
            // capabilities and "UNKNOWN".
            when {
                capabilities == null -> "UNKNOWN"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                else -> "UNKNOWN"
            }
        } catch (e: SecurityException) {
            logger.warn(TAG, "no network state permission", e)
            "UNKNOWN"
        }
    }

    override fun getIsp(): String =
        context.getSystemService(TelephonyManager::class.java)?.simOperator ?: ""

    private companion object {
        const val TAG = "DeviceInfoProvider"
    }
}
