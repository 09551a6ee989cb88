package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.AreaHost

/**
 * A config server at a fixed base URL.
 */
class DefaultAreaHost(private val host: String) : AreaHost {

    override fun attach(ctrl: CloudConfigCtrl) {}

    override fun host(): String = host
}
