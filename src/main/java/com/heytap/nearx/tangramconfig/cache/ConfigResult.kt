package com.heytap.nearx.tangramconfig.cache

import com.heytap.nearx.tangramconfig.bean.ConfigCacheEntry

/**
 * A config read or written: whether there is a new file to store, that file, and what it holds.
 */
data class ConfigResult(val success: Boolean, val path: String?, val entry: ConfigCacheEntry?)
