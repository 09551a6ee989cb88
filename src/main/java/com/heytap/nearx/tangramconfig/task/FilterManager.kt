/*
 * Stops the same config keys from being requested again while an earlier request for them is still
 * recent. Each accepted key list is stored as a KeyFilter that records when it was created. A new
 * list is run through the stored filters, which remove keys already in flight; only what is left
 * is stored and returned. Filters older than timeoutMs are purged. removeFilter drops filters that
 * match a finished list.
 */
package com.heytap.nearx.tangramconfig.task

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import java.util.concurrent.CopyOnWriteArrayList

class FilterManager(controller: CloudConfigCtrl) {

    /**
     * Age in milliseconds after which removeTimedOut drops a filter.
     */
    private val timeoutMs: Int = 5000
    /**
     * CopyOnWriteArrayList lets the forEach loops below remove items while iterating.
     */
    private val tasks: MutableList<KeyFilter> = CopyOnWriteArrayList()
    private val logger = controller.getLogger()

    private fun log(msg: Any, tag: String = "DataSource") {
        logger.log(tag, msg.toString())
    }

    @Synchronized
    fun addFilter(keys: List<String>): List<String>? {
        try {
            // A null result means the caller has nothing new to request.
            if (keys.isEmpty()) return null
            log("开始过滤 $keys 信息")
            val newTask = CopyOnWriteArrayList<String>()
            keys.filter { !it.isNullOrEmpty() }.forEach { newTask.add(it) }

            // Stale filters are purged first, so keys whose filter was never removed are asked
            // again once it times out.
            removeTimedOut()
            // matches can shrink newTask, so what survives every filter is stored as a filter of
            // its own and returned.
            if (tasks.size > 0) {
                // matches can shrink newTask, so each filter sees only what the earlier ones left.
                // For example, stored [a,b] and request [a,b,c] leave [c]. matches returns false,
                // so [c] is stored and returned. The first filter that returns true ends the call
                // with null.
                tasks.forEach {
                    if (it.matches(newTask)) {
                        log("已经存在 $keys 任务")
                        return null
                    }
                }
                log("新增加筛选 $newTask 任务")
                tasks.add(KeyFilter(newTask))
                return newTask.toList()
            }

            // When no filter remains after the purge, the non-empty keys are stored and returned
            // unchanged.
            tasks.add(KeyFilter(newTask))
            log("新增加 $keys 任务")
            // 添加后移除已超时的
            removeTimedOut()

            // 只保留非空的 key
            val validKeys = CopyOnWriteArrayList<String>()
            keys.filter { !it.isNullOrEmpty() }.forEach { validKeys.add(it) }
            log("新增加过滤 ${validKeys.toList()} 任务")
            return validKeys.toList()
        } catch (t: Throwable) {
            log("未处理 $t 任务")
            log("未处理 $keys 任务")
            // On any error the original keys are returned, so the request goes ahead unfiltered.
            return keys
        }
    }

    // 删除超时的任务
    fun removeTimedOut() {
        if (tasks.isNotEmpty()) {
            try {
                tasks.forEach {
                    if ((System.currentTimeMillis() - it.createdAt) > timeoutMs) {
                        log("清除超时 $it 任务")
                        tasks.remove(it)
                    }
                }
            } catch (ignored: Exception) {

            }
        }
    }

    /**
     * Works on a copy of keys. Because matches removes keys from that copy, later filters are
     * compared with what remains. Every filter that returns true is removed.
     */
    fun removeFilter(keys: List<String>) {
        if (tasks.isNotEmpty()) {
            try {
                val newTask = CopyOnWriteArrayList<String>()
                newTask.addAll(keys)
                tasks.forEach {
                    if (it.matches(newTask)) {
                        log("清除 $keys 任务")
                        tasks.remove(it)
                    }
                }
            } catch (ignored: Exception) {

            }
        }
    }
}
