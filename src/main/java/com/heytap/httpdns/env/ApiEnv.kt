package com.heytap.httpdns.env

/**
 * The environment the library's requests go to.
 */
enum class ApiEnv {
    RELEASE, TEST
}
