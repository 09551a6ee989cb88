// Stands in for the OkHttp fork's Address (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't be
// had): the URL a route serves and, fork-only, the network the connection goes over. Called members only.
package com.heytap.nearx.okhttp3

class Address(private val url: HttpUrl, @JvmField val network: NetType = NetType.DEFAULT) {

    fun url(): HttpUrl = url
}
