package com.heytap.nearx.tangramconfig.bean

/**
 * One stored config: its id, storage type (1 database, 2 file, 3 directory), version, the
 * server's config version, and the inline content it was written from (null when it came from a
 * signed config file).
 */
data class ConfigCacheEntry(
    val configId: String,
    val type: Int,
    val version: Int,
    val configVersion: Int,
    val content: String?
)
