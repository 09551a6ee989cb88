package com.heytap.nearx.tangramconfig.api

/**
 * Gives the config id and version that a config service class reads.
 */
interface ConfigParser {

    fun configInfo(service: Class<*>): Pair<String, Int>

    companion object {
        private val DEFAULT = object : ConfigParser {
            /** Knows no class: an empty id and version -1. */
            override fun configInfo(service: Class<*>): Pair<String, Int> = "" to -1
        }

        @JvmStatic
        fun defaultParser(): ConfigParser = DEFAULT
    }
}
