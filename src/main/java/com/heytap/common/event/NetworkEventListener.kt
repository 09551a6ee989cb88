package com.heytap.common.event

import com.heytap.common.NetworkEvent

/**
 * Gets the network events fired through the HeyCenter it is registered on.
 */
interface NetworkEventListener {

    /**
     * @param res the event's arguments, e.g. the failed InetSocketAddress for CONNECTION_FAILED
     */
    fun onEvent(event: NetworkEvent, call: EventCall, vararg res: Any?)
}
