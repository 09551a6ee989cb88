package com.heytap.nearx.tangramconfig

import java.util.concurrent.ConcurrentHashMap

/**
 * The controller's services, looked up by the exact class they were put under.
 */
class ServiceRegistry {

    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T> put(clazz: Class<T>, value: T) {
        services[clazz] = value as Any
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(clazz: Class<T>): T? = services[clazz] as T?
}
