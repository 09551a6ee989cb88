package com.heytap.nearx.tangramconfig.api

import com.heytap.nearx.tangramconfig.impl.DefaultAreaHost

/**
 * The region whose config server a release controller uses.
 */
enum class AppArea {
    CN;

    /** The host comes from the system property "tangram.host.<area>", e.g. "tangram.host.cn". */
    fun areaHost(): AreaHost = DefaultAreaHost(System.getProperty("tangram.host.${name.lowercase()}", ""))
}
