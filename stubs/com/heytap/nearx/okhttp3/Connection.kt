// Stands in for the OkHttp fork's Connection (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't
// be had). Called members only; the one implementation is internal.connection.RealConnection.
package com.heytap.nearx.okhttp3

interface Connection {
    fun route(): Route

    fun protocol(): Protocol
}
