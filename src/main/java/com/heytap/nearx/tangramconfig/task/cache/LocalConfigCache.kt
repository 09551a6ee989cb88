package com.heytap.nearx.tangramconfig.task.cache

import java.util.concurrent.ConcurrentHashMap

/** The configs this process holds without a stored file. */
class LocalConfigCache private constructor() {

    private val configIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun contains(configId: String): Boolean = configIds.contains(configId)

    companion object {
        private val instance = LocalConfigCache()

        fun getInstance(): LocalConfigCache = instance
    }
}
