// Stands in for the OkHttp fork's internal Util (com.heytap.nearx.okhttp3.internal, an OkHttp 3.x fork
// that can't be had). Called members only.
package com.heytap.nearx.okhttp3.internal

object Util {
    @JvmStatic
    fun isEmpty(value: String?): Boolean = value.isNullOrEmpty()
}
