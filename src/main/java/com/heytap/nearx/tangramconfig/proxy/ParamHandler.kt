package com.heytap.nearx.tangramconfig.proxy

/**
 * Puts one argument of a config service method into the query, keyed by an entity field name.
 */
fun interface ParamHandler<H> {
    fun apply(query: MutableMap<String, String>, value: H?)
}
