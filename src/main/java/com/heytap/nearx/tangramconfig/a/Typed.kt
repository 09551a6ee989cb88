package com.heytap.nearx.tangramconfig.a

/**
 * A converter bound to one target type, which can rewrite a query given in that type's terms
 * (field names) into the stored columns' terms.
 */
interface Typed {
    fun encodeQuery(value: Any): Any
}
