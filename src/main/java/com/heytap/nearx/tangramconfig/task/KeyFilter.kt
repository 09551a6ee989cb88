package com.heytap.nearx.tangramconfig.task

import java.util.concurrent.CopyOnWriteArrayList

class KeyFilter(private val keyList: List<String> = CopyOnWriteArrayList()) {
    val createdAt: Long = System.currentTimeMillis()
    /**
     * Changes keys in place. When keys covers the stored list, the stored keys are removed from
     * it. Otherwise keys not in the stored list are removed. Returns true when the stored list
     * covers keys.
     */
    fun matches(keys: CopyOnWriteArrayList<String>): Boolean =
        when {
            keyList.size == keys.size -> {
                keyList.indices.forEach {
                    if (!keys.contains(keyList[it])) return false
                }
                true
            }
            keys.containsAll(keyList) -> {
                keys.removeAll(keyList.toSet())
                keys.size == 0
            }
            keyList.containsAll(keys) -> true

            else -> {
                val difference = keys subtract keyList.toSet()
                if (difference.isNotEmpty()) {
                    keys.removeAll(difference)
                }
                false
            }
        }
}
