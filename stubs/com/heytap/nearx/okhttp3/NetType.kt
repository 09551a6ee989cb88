// Stands in for the OkHttp fork's network type (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't
// be had): the network a call or route is bound to, as Request.networkType() and Address.network give it.
// This stand-in binds no call to a particular network, so every call goes over the default one.
package com.heytap.nearx.okhttp3

enum class NetType {
    DEFAULT
}
