package com.heytap.nearx.tangramconfig.net

import android.content.Context
import android.net.ConnectivityManager
import com.heytap.nearx.tangramconfig.holder.AppContextHolder

/**
 * Tells the controller whether the device has a network (the INetworkCallback service).
 */
interface INetworkCallback {

    fun isNetworkAvailable(): Boolean

    companion object {
        private val DEFAULT: INetworkCallback = object : INetworkCallback {
            /** The active network as the system's ConnectivityManager sees it; false before a controller is built. */
            @Suppress("DEPRECATION")
            override fun isNetworkAvailable(): Boolean {
                val manager = AppContextHolder.context
                        ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                return manager?.activeNetworkInfo?.isConnected == true
            }
        }

        @JvmStatic
        fun defaultCallback(): INetworkCallback = DEFAULT
    }
}
