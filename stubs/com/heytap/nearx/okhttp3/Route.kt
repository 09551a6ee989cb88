// Stands in for the OkHttp fork's Route (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't be
// had): address, proxy and socket address of one way to the server; fork-only, dnsType says how the IP
// was found (null when the system resolver gave it). Called members only.
package com.heytap.nearx.okhttp3

import java.net.InetSocketAddress
import java.net.Proxy

class Route @JvmOverloads constructor(
    private val address: Address,
    private val proxy: Proxy,
    private val socketAddress: InetSocketAddress,
    @JvmField val dnsType: Int? = null
) {
    fun address(): Address = address

    fun proxy(): Proxy = proxy

    fun socketAddress(): InetSocketAddress = socketAddress

    internal companion object {
        fun of(route: okhttp3.Route): Route =
            Route(Address(HttpUrl(route.address.url)), route.proxy, route.socketAddress)
    }
}
