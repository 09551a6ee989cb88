/*
 * Accumulates per-route network metrics (DNS, connect, header and call counts and timings) in an
 * in-memory map and periodically flushes them to HubbleDao. Callers first obtain a key from
 * getKeyAndCacheEntity, which registers an entity holding the descriptive fields, and then report
 * events through the on* methods. Each event updates counters on the matching HubbleEntity and
 * recreates a bare one if a flush has already removed it. Failed and successful calls flush on
 * every event. Connect and DNS failures flush at most once per 30 seconds. Header, DNS
 * start/success, connect start/success and 0-RTT events never flush.
 */
package com.heytap.nearx.okhttp.extension.hubble

import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.util.hashText
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object HubbleCache {
    const val TAG = "HubbleLog"
    /**
     * A single worker thread runs flushes in order. Once 5000 tasks are queued, DiscardPolicy
     * drops new ones silently, and their moved-out snapshots are lost.
     */
    private var cacheExecutor = ThreadPoolExecutor(
        1,  1,  60, TimeUnit.SECONDS,
        LinkedBlockingQueue(5000),
        CacheThreadFactory(),
        ThreadPoolExecutor.DiscardPolicy()
    )
    private val cache by lazy {
        ConcurrentHashMap<String, HubbleEntity>()
    }

    /**
     * Set by the worker after each flush and read by caller threads for throttling; 0 means no
     * throttled check has happened yet.
     */
    private var lastUpdateTime: Long = 0

    @JvmName(name = "getCache1")
    fun getCache(): ConcurrentHashMap<String, HubbleEntity> {
        return cache
    }

    fun getCacheSize(): Int {
        return cache.size
    }

    /**
     * Used by the event methods, which may arrive after a flush removed the key; such entities
     * carry only the key. If another thread inserted first, putIfAbsent returns that entity, and
     * the new one is discarded.
     */
    private fun checkAndCache(key: String, logger: Logger): HubbleEntity? {
        var value: HubbleEntity?
        if (!cache.containsKey(key)) {
            logger.error(TAG, "HubbleCache: checkAndCache !cache.containsKey(key) key = $key")

            value = HubbleEntity()
            value.key = key
            value = cache.putIfAbsent(key, value) ?: value
        } else {
            value = cache[key]
        }
        return value
    }

    /**
     * Only getKeyAndCacheEntity calls this; an existing entity keeps its original descriptive
     * fields.
     */
    private fun checkAndCache(key: String, network_type: String,isp:String,method:String,dest_ip:String,host:String): HubbleEntity? {
        var value: HubbleEntity?
        if (!cache.containsKey(key)) {


            value = HubbleEntity()
            value.key = key
            value.network_type = network_type
            value.isp = isp
            value.method = method
            value.dest_ip = dest_ip
            value.host = host

            value = cache.putIfAbsent(key, value) ?: value
        } else {
            value = cache[key]
        }
        return value
    }

    /**
     * With fetch false the flush always runs; with fetch true it is throttled by lastUpdateTime.
     */
    private fun checkAndUpdateDataBase(fetch: Boolean, logger: Logger) {
        logger.debug(TAG, "HubbleCache: checkAndUpdateDataBase")

        if (fetch) {
            val currentTime = System.currentTimeMillis()
            // The first throttled call only records the time and writes nothing.
            if (lastUpdateTime == 0L) {
                logger.info(TAG, "HubbleCache: checkAndUpdateDataBase：No database cache for the first detection ")
                lastUpdateTime = currentTime
                return
            }
            val time = currentTime - lastUpdateTime
            // Example: last flush at 10000 ms, failure at 35000 ms gives 25000, which is under
            // 30000, so it is skipped; a failure at 41000 ms flushes.
            if (time < 30000) {
                logger.info(TAG, "HubbleCache: checkAndUpdateDataBase： Not enough time interval")
                return
            }
        }

        updateDatabase(logger)
    }

    private fun updateDatabase(logger: Logger) {
        logger.debug(TAG, "HubbleCache: updateDatabase cache.size = " + cache.size)

        // Each entry is moved out of the cache one by one, so new events build fresh entities while
        // the worker writes the old ones.
        val snapshot = ConcurrentHashMap<String, HubbleEntity>(cache.size)
        cache.keys.forEach { key -> cache.remove(key)?.let { snapshot[key] = it } }
        // If getDataBase returns null, the safe calls skip every write, and the snapshot entries
        // are gone from the cache anyway.
        cacheExecutor.execute(Runnable {
            // Replaces the name set by CacheThreadFactory.
            Thread.currentThread().name = "HubbleCache"
            val mHubbleDao = HubbleDao.getDataBase(logger)
            for (item in snapshot.values) {
                mHubbleDao?.updateHubbleEntity(item)
            }
            // Stamped after the writes finish, so the 30-second window counts from completion.
            lastUpdateTime = System.currentTimeMillis()
        })
    }

    fun getKeyAndCacheEntity(
        network_type: String,
        isp: String,
        method: String,

        dest_ip: String,
        host: String): String {

        // Fields are joined without separators in the order host, dest_ip, isp, network_type,
        // method, so the hash depends only on the joined text.
        val key = (host + dest_ip + isp + network_type + method).hashText()
        // Registers the descriptive fields so later event calls with this key update an entity
        // that carries them.
        checkAndCache(key,network_type,isp,method,dest_ip,host)
        return key

    }

    fun onCallFail(key: String, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onCallFail key = $key")

        val entity = checkAndCache(key, logger)
        entity?.call_cnt = entity?.call_cnt!! + 1

        // fetch false skips throttling, so each failed call moves the whole cache into a write
        // task.
        checkAndUpdateDataBase(false, logger)
    }

    fun onCallSuc(key: String, time: Long, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onCallSuc key = $key")
        val entity = checkAndCache(key, logger)
        if (entity != null) {
            entity.call_cnt = entity.call_cnt + 1
            entity.call_suc_cnt = entity.call_suc_cnt + 1
            entity.call_tm = entity.call_tm + time

            // The buckets are cumulative: 250 ms raises all four, 400 ms the 500 ms, 1 s and 3 s
            // buckets, and 700 ms the 1 s and 3 s buckets. Above 3000 ms only call_cnt,
            // call_suc_cnt and call_tm change.
            when {
                time <= 300 -> {
                    entity.call_300ms_cnt = entity.call_300ms_cnt + 1
                    entity.call_500ms_cnt = entity.call_500ms_cnt + 1
                    entity.call_1s_cnt = entity.call_1s_cnt + 1
                    entity.call_3s_cnt = entity.call_3s_cnt + 1
                }
                time > 300 && time <= 500 -> {
                    entity.call_500ms_cnt = entity.call_500ms_cnt + 1
                    entity.call_1s_cnt = entity.call_1s_cnt + 1
                    entity.call_3s_cnt = entity.call_3s_cnt + 1
                }
                time > 500 && time <= 1000 -> {
                    entity.call_1s_cnt = entity.call_1s_cnt + 1
                    entity.call_3s_cnt = entity.call_3s_cnt + 1
                }
                time > 1000 && time <= 3000 -> {
                    entity.call_3s_cnt = entity.call_3s_cnt + 1
                }
            }
            checkAndUpdateDataBase(false, logger)
        }
    }

    /**
     * Counts a 0-RTT session with no flush.
     */
    fun onConnect0RTT(key: String, logger: Logger) {
        val entity = checkAndCache(key, logger)
        if (entity != null) {
            entity.connect_session_cnt = entity.connect_session_cnt + 1
        }
    }

    fun onConnectFail(key: String, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onConnectFail key = $key")

        val entity = checkAndCache(key, logger)
        entity?.connect_fail_cnt = entity?.connect_fail_cnt!! + 1

        // Throttled: at most one flush per 30 seconds from connect or DNS failures.
        checkAndUpdateDataBase(true, logger)
    }

    fun onConnectStart(key: String, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onConnectStart key = $key")

        val entity = checkAndCache(key, logger)
        entity?.connect_cnt = entity?.connect_cnt!! + 1
    }

    fun onConnectSuc(key: String, time: Long, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onConnectSuc key = $key")

        val entity = checkAndCache(key, logger)
        if (entity != null) {
            entity.connect_suc_cnt = entity.connect_suc_cnt + 1
            entity.connect_tm = entity.connect_tm + time

            if (entity.connect_max_tm < time) {
                entity.connect_max_tm = time
            }
            // A minimum of 0 is treated as unset, so the first sample always replaces it.
            if (entity.connect_min_tm == 0L || entity.connect_min_tm > time) {
                entity.connect_min_tm = time
            }

            when {
                time <= 300 -> {
                    entity.connect_300ms_cnt = entity.connect_300ms_cnt + 1
                    entity.connect_500ms_cnt = entity.connect_500ms_cnt + 1
                    entity.connect_1s_cnt = entity.connect_1s_cnt + 1
                }
                time > 300 && time <= 500 -> {
                    entity.connect_500ms_cnt = entity.connect_500ms_cnt + 1
                    entity.connect_1s_cnt = entity.connect_1s_cnt + 1
                }
                time > 500 && time <= 1000 -> {
                    entity.connect_1s_cnt = entity.connect_1s_cnt + 1
                }
                // Returns before the 3 s bucket, leaving times over 3000 ms out of every bucket.
                time > 3000 -> {
                    return
                }
            }

            // Reached for every time up to 3000 ms. Example: 200 ms lands in all four buckets,
            // 2000 ms only in this one, and 4000 ms in none.
            entity.connect_3s_cnt = entity.connect_3s_cnt + 1
        }
    }

    fun onDnsFail(key: String, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onDnsFail key = $key")

        val entity = checkAndCache(key, logger)
        entity?.dns_fail_cnt = entity?.dns_fail_cnt!! + 1

        checkAndUpdateDataBase(true, logger)
    }

    fun onDnsStart(key: String, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onDnsStart key = $key")

        val entity = checkAndCache(key, logger)
        entity?.dns_cnt = entity?.dns_cnt!! + 1
    }

    fun onDnsSuc(key: String, time: Long, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onDnsSuc key = $key")

        val entity = checkAndCache(key, logger)
        if (entity != null) {
            entity.dns_suc_cnt = entity.dns_suc_cnt + 1
            entity.dns_tm = entity.dns_tm + time

            if (entity.dns_max_tm < time) {
                entity.dns_max_tm = time
            }
            // Same rule as the connect minimum: 0 means no sample yet.
            if (entity.dns_min_tm == 0L || entity.dns_min_tm > time) {
                entity.dns_min_tm = time
            }
        }
    }

    fun onHeaderStart(key: String, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onHeaderStart key = $key")

        val entity = checkAndCache(key, logger)
        entity?.header_cnt = entity?.header_cnt!! + 1
    }

    fun onHeaderSuc(key: String, time: Long, logger: Logger) {
        logger.debug(TAG, "HubbleCache: onHeaderSuc key = $key")

        val entity = checkAndCache(key, logger)
        if (entity != null) {
            // Header events only accumulate; they reach the database with the next flush triggered
            // elsewhere.
            entity.header_suc_cnt = entity.header_suc_cnt + 1
            entity.header_tm = entity.header_tm + time
        }
    }


    /**
     * Names each pool thread with the prefix and its thread id, such as HubbleCacheThreadPool-42.
     */
    private class CacheThreadFactory : ThreadFactory {
        private val PREFIX_CACHE_THREAD_POOL = "HubbleCacheThreadPool"

        override fun newThread(r: Runnable): Thread {
            val thread = Thread(r)
            val name = String.format("%s-%d", PREFIX_CACHE_THREAD_POOL, thread.id)
            thread.name = name
            return thread
        }
    }
}
