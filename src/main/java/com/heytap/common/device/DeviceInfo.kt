package com.heytap.common.device

/**
 * The device's current network, as a service (DeviceInfoProvider): its type ("WIFI", "CELLULAR",
 * "ETHERNET" or "UNKNOWN") and the SIM operator's MCC+MNC ("" without one).
 */
interface DeviceInfo {
    fun getNetworkType(): String

    fun getIsp(): String
}
