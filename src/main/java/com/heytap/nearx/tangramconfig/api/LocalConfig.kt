package com.heytap.nearx.tangramconfig.api

import java.io.IOException

/**
 * A signed config file shipped with the app, read when the controller preloads its configs.
 */
interface LocalConfig {
    @Throws(IOException::class)
    fun loadBytes(): ByteArray
}
