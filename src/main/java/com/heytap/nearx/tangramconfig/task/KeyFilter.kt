package com.heytap.nearx.tangramconfig.task

import java.util.concurrent.CopyOnWriteArrayList

class KeyFilter(private val keyList: List<String> = CopyOnWriteArrayList()) {
    val createdAt: Long = System.currentTimeMillis()
    /**
     * Changes keys in place: the stored keys (already in flight) are removed from it, and only the
     * new ones stay. Returns true when the stored list covers keys.
     */
    fun matches(keys: CopyOnWriteArrayList<String>): Boolean =
        when {
            keyList.size == keys.size -> {
                keyList.indices.forEach {
                    if (!keys.contains(keyList[it])) {
                        keys.removeAll(keyList.toSet())
                        return false
                    }
                }
                true
            }
            keys.containsAll(keyList) -> {
                keys.removeAll(keyList.toSet())
                keys.size == 0
            }
            keyList.containsAll(keys) -> true

            else -> {
                keys.removeAll(keyList.toSet())
                false
            }
        }
}
