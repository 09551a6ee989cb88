/*
 * Callback for unexpected exceptions, each handed over with a message.
 */
package com.heytap.nearx.tangramconfig.api

interface ExceptionHandler {
    fun onUnexpectedException(msg: String, throwable: Throwable)
}
