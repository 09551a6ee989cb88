package com.heytap.nearx.tangramconfig.api

import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * Where the controller's config server is.
 */
interface AreaHost {

    /** Called once the controller starts, before any update request. */
    fun attach(ctrl: CloudConfigCtrl)

    /** The config server's base URL, for example "http://127.0.0.1:8080". */
    fun host(): String
}
