package com.heytap.nearx.tangramconfig

/**
 * The config server environment a controller talks to. Every environment but RELEASE is a debug one.
 */
enum class ConfigEnvironment {
    RELEASE, TEST;

    fun isDebug(): Boolean = this != RELEASE

    fun isTest(): Boolean = this == TEST

    /**
     * The config server of this environment (for example "http://127.0.0.1:8080"), taken from the
     * system property "tangram.host.<name>", e.g. "tangram.host.test"; "" when it is not set.
     */
    fun host(): String = System.getProperty("tangram.host.${name.lowercase()}", "")
}
