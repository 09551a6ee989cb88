// Stands in for the OkHttp fork's RealConnection (com.heytap.nearx.okhttp3.internal.connection, an OkHttp
// 3.x fork that can't be had): one connection to a route, over the stock OkHttp connection that carries
// it. quicReportInfo is the fork's QUIC statistics report: this stand-in has no QUIC stack to fill it.
package com.heytap.nearx.okhttp3.internal.connection

import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Route

class RealConnection @JvmOverloads constructor(
    private val route: Route,
    private val protocol: Protocol,
    private val stock: okhttp3.Connection? = null
) : Connection {

    /** Filled by the QUIC stack as the connection's report comes in. */
    var quicReportInfo: String = ""

    /** Once true, no new stream goes over this connection, and it closes when its streams end. */
    var noNewStreams = false
        set(value) {
            field = value
            (stock as? okhttp3.internal.connection.RealConnection)?.let { synchronized(it) { it.noNewExchanges = value } }
        }

    override fun route(): Route = route

    override fun protocol(): Protocol = protocol
}
