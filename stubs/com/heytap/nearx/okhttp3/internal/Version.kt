// Stands in for the OkHttp fork's internal Version (com.heytap.nearx.okhttp3.internal, an OkHttp 3.x fork
// that can't be had): the user agent names the stock OkHttp that does this stand-in's network work.
package com.heytap.nearx.okhttp3.internal

object Version {
    @JvmStatic
    fun userAgent(): String = "okhttp/${okhttp3.OkHttp.VERSION}"
}
