// Stands in for the OkHttp fork's RouteSelector (com.heytap.nearx.okhttp3.internal.connection, an OkHttp
// 3.x fork that can't be had). Only its Selection is used: a set of routes to try, in order.
package com.heytap.nearx.okhttp3.internal.connection

import com.heytap.nearx.okhttp3.Route

class RouteSelector {
    class Selection(private val routes: List<Route>) {
        fun getAll(): List<Route> = ArrayList(routes)
    }
}
