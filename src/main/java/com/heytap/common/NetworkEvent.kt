package com.heytap.common

/**
 * Events that the network stack fires to the listeners registered on a HeyCenter.
 */
enum class NetworkEvent {
    /** A connection attempt failed; the first argument is the failed InetSocketAddress. */
    CONNECTION_FAILED
}
