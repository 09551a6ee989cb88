package com.heytap.nearx.tangramconfig.track

import android.content.Context

/**
 * Keeps the context and the name that tracking is set up with.
 */
object TrackUtil {

    @Volatile
    var context: Context? = null
        private set

    @Volatile
    var name: String = ""
        private set

    fun init(context: Context, name: String) {
        this.context = context
        this.name = name
    }
}
