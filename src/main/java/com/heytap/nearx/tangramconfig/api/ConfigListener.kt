package com.heytap.nearx.tangramconfig.api

import android.content.Context

/**
 * What the controller offers the parts it drives: services, version pushes, config checks, events
 * and exceptions.
 */
interface ConfigListener {

    fun <T> getService(clazz: Class<T>): T?

    fun <T> putService(clazz: Class<T>, service: T)

    fun <T> getServiceById(service: Class<T>): T

    fun notifyUpdate(version: Int)

    fun onConfigChecked(configType: Int, configId: String, version: Int)

    fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>)

    fun productVersion(): Pair<String, Int>

    fun onUnexpectedException(msg: String, throwable: Throwable)

    fun isCloudOn(): Boolean

    fun checkUpdate(): Boolean
}
