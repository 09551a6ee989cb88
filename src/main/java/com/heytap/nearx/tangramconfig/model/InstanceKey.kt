package com.heytap.nearx.tangramconfig.model

/** Which controller a build may reuse: one per product id and params. */
data class InstanceKey(val productId: String, val params: ConfigParams)
