// Stands in for the OkHttp fork's RouteException (com.heytap.nearx.okhttp3.internal.connection, an
// OkHttp 3.x fork that can't be had): a route that could not be connected.
package com.heytap.nearx.okhttp3.internal.connection

import java.io.IOException

class RouteException(cause: IOException) : RuntimeException(cause)
