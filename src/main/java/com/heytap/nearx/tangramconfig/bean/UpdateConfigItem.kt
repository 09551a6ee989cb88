package com.heytap.nearx.tangramconfig.bean

import okio.ByteString

/**
 * One config the config server answered an update check with: its code, storage type (1 database,
 * 2 file, 3 directory), version and config version, and its content when the answer carries it
 * inline (empty when the config file is to be fetched).
 */
data class UpdateConfigItem(
    @JvmField val config_code: String? = null,
    @JvmField val type: Int? = null,
    @JvmField val version: Int? = null,
    @JvmField val config_version: Int? = null,
    @JvmField val content: ByteString = ByteString.EMPTY
)
