package com.heytap.nearx.tangramconfig.core

/** A step of config storage (parse, write, unpack) that a ConfigTask runs. */
interface ConfigSource {
    fun load(): Any
}
