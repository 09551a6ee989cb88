package com.heytap.nearx.tangramconfig.api

/**
 * Where a config is stored. type 1 is a database, 2 a file, 3 a directory; any other type (the
 * default) gives a temp file whose name ends with endfix.
 */
interface ConfigPathBuilder {
    fun buildConfigPath(configId: String, version: Int, type: Int = -1, endfix: String = ""): String
}
