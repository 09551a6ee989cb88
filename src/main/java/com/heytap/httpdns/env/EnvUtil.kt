/*
 * Tells whether an ApiEnv is the test environment, by equality.
 */
package com.heytap.httpdns.env

object EnvUtil {
    fun isTest(env: ApiEnv): Boolean = env == ApiEnv.TEST
}
