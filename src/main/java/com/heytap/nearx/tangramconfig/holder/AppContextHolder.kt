package com.heytap.nearx.tangramconfig.holder

import android.annotation.SuppressLint
import android.content.Context

/**
 * The application context of the last controller built, for parts that have no controller at hand.
 */
@SuppressLint("StaticFieldLeak")
object AppContextHolder {

    @Volatile
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }
}
