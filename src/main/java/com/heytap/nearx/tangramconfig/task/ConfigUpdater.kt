package com.heytap.nearx.tangramconfig.task

import android.content.Context
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.bean.ConfigCacheEntry
import com.heytap.nearx.tangramconfig.bean.ConfigState
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.cache.ConfigFileCache
import com.heytap.nearx.tangramconfig.cache.ConfigFileWriter
import com.heytap.nearx.tangramconfig.cache.ConfigStreamParser
import com.heytap.nearx.tangramconfig.cache.GzipConfigCache
import com.heytap.nearx.tangramconfig.g.ConfigReporter
import com.heytap.nearx.tangramconfig.logic.ConfigLogic
import com.heytap.nearx.tangramconfig.net.HttpClient
import com.heytap.nearx.tangramconfig.retry.IRetryPolicy
import com.heytap.nearx.tangramconfig.task.cache.ZipConfigCache
import com.heytap.nearx.tangramconfig.thread.TaskExecutor
import java.io.File
import java.io.IOException

/**
 * The update task: asks the config server (ConfigRequest) for what is newer than the stored
 * versions, stores each config it answers with by its type, saves the versions, and moves the
 * traces on so that the views re-emit.
 */
class ConfigUpdater(
    private val configRequest: ConfigRequest,
    private val dirConfig: ConfigFileManager,
    private val controller: CloudConfigCtrl,
    private val reporter: ConfigReporter,
    private val httpClient: HttpClient,
    private val retryPolicy: IRetryPolicy,
    configLogic: ConfigLogic,
    private val signatureKey: String,
    private val owner: ConfigManager
) {

    companion object {
        /** The category and id of the event sent for each config of an update check's answer. */
        const val EVENT_CATEGORY = "cloud_config"
        const val EVENT_UPDATE = "config_update"
    }

    private val filterManager = FilterManager(controller)

    private fun log(msg: String) {
        controller.getLogger().debug("Update", msg)
    }

    /**
     * Starts a check of keys (and of every tracked config when withTracked is set) on the task
     * thread and returns true. Returns false when there is nothing to ask for, or when every config
     * asked for is in flight already.
     */
    fun requestUpdateConfigs(
        context: Context,
        productId: String,
        keys: List<String>,
        force: Boolean,
        withTracked: Boolean = true
    ): Boolean {
        val asked = if (withTracked) (reporter.trackedConfigs() + keys).distinct() else keys
        val configIds = filterManager.addFilter(asked)
        if (configIds.isNullOrEmpty()) {
            log("no update check of $productId for $asked: nothing to ask or already in flight")
            return false
        }
        log("update check of $productId for $configIds (force=$force)")
        TaskExecutor.execute {
            try {
                checkUpdate(context, configIds, withTracked)
            } finally {
                filterManager.removeFilter(configIds)
            }
        }
        return true
    }

    private fun checkUpdate(context: Context, configIds: List<String>, withTracked: Boolean) {
        val answer = try {
            askServer(configIds.associateWith { dirConfig.getConfigVersion(it, 0) })
        } catch (e: IOException) {
            owner.onConfigLoadFailed(e)
            return
        }
        var allStored = true
        for (item in answer.second) {
            val entry = try {
                store(item)
            } catch (e: Exception) {
                owner.onUnexpectedException("storing config ${item.config_code} failed", e)
                null
            }
            if (entry == null) {
                allStored = false
                reporter.trace(item.config_code!!).state = ConfigState.FAILED
                owner.onConfigLoadFailed(IOException("config ${item.config_code}@${item.version} not stored"))
            } else {
                owner.onConfigLoaded(entry)
            }
            owner.sendEvent(context, EVENT_CATEGORY, EVENT_UPDATE, mapOf("config_code" to item.config_code.orEmpty(),
                    "version" to item.version.toString(), "type" to item.type.toString(), "result" to (entry != null).toString()))
        }
        // The product version says that every tracked config is at it: it moves on only after a
        // check of the tracked configs, once every config of the answer is stored, so that a later
        // push of it checks again.
        if (withTracked && allStored) {
            dirConfig.saveProductVersion(answer.first)
        }
    }

    /** The check, tried again as often as the retry policy says while it fails. */
    private fun askServer(versions: Map<String, Int>): Pair<Int, List<UpdateConfigItem>> {
        var attempt = 0
        while (true) {
            try {
                return configRequest.checkUpdate(dirConfig.getProductVersion(), versions)
            } catch (e: IOException) {
                if (attempt++ >= retryPolicy.retryTimes()) throw e
                log("update check failed ($e), retry $attempt")
            }
        }
    }

    /**
     * Inline content is written by ConfigFileWriter; otherwise the signed config file is downloaded
     * and checked by ConfigStreamParser. The older versions are cleared before the new one lands by
     * its type (1 database, 2 file, 3 directory). Null when it was not stored.
     */
    private fun store(item: UpdateConfigItem): ConfigCacheEntry? {
        val result = if (item.content.size > 0) {
            ConfigFileWriter(dirConfig, owner, item, signatureKey).loadConfig()
        } else {
            // The parser fills a trace of its own: the config's trace moves only once it is stored.
            ConfigStreamParser(dirConfig, owner.createUpdateRequest(item).execute(httpClient), signatureKey) {
                ConfigTrace(it)
            }.readConfig()
        }
        val entry = result.entry ?: return null
        val path = dirConfig.buildConfigPath(entry.configId, entry.version, entry.type)
        // The parser answers a version already stored with the stored file itself (and no success).
        if (result.path == path) return entry
        if (!result.success) return null
        dirConfig.clearOldConfigs(entry.configId, entry.type, File(path))
        val stored = when (entry.type) {
            1 -> GzipConfigCache(dirConfig, result, owner).loadResult().first
            2 -> File(ConfigFileCache(dirConfig, result, owner).loadPath()).exists()
            3 -> ZipConfigCache(dirConfig, result, owner).loadResult().first
            else -> false
        }
        if (!stored) return null
        dirConfig.saveConfigVersion(entry.configId, entry.version)
        return entry
    }

    /**
     * A config stored from the server: it is tracked from now on (later checks keep it current),
     * its trace points at it, the controller checks that the config's instance fits its type, and
     * the trace turns fetched so the views re-emit.
     */
    fun handleConfigLoaded(configId: String, configType: Int, version: Int) {
        reporter.register(listOf(configId))
        val trace = reporter.trace(configId)
        trace.configType = configType
        trace.configVersion = version
        trace.configPath = dirConfig.buildConfigPath(configId, version, configType)
        owner.reportStatus(configId, configType, version)
        trace.state = ConfigState.FETCHED
    }
}
