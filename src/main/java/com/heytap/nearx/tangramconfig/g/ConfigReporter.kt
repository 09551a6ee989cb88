package com.heytap.nearx.tangramconfig.g

import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.bean.ConfigCacheEntry
import com.heytap.nearx.tangramconfig.bean.ConfigState
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.task.ConfigFileManager
import com.heytap.nearx.tangramconfig.task.ConfigManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The traces of a controller's configs, one per config id, and the ids whose updates it tracks.
 * It is built while the controller is constructed, so it neither calls the controller nor builds
 * paths until it is used.
 */
class ConfigReporter(
    private val owner: ConfigManager,
    private val dirConfig: ConfigFileManager,
    private val logger: Logger
) {

    private val traces = ConcurrentHashMap<String, ConfigTrace>()
    private val tracked = CopyOnWriteArraySet<String>()

    fun trace(configId: String): ConfigTrace = traces.getOrPut(configId) { ConfigTrace(configId) }

    fun register(configIds: List<String>) {
        configIds.forEach { trace(it) }
        tracked.addAll(configIds)
    }

    fun trackedConfigs(): Collection<String> = tracked.toList()

    /** Configs just stored from local files: their traces point at them, and they are tracked. */
    fun addLoadedConfigs(configs: List<ConfigCacheEntry>) {
        configs.forEach {
            pointAt(it)
            tracked.add(it.configId)
        }
    }

    /** The stored configs are ready: each trace points at its config and turns cached. */
    fun onConfigsReady(configs: List<ConfigCacheEntry>) {
        configs.forEach { pointAt(it).state = ConfigState.CACHED }
    }

    /** A config update failed or was refused: logged and passed on to the owner. */
    fun reportState(stateType: Int, configId: String, code: Int, error: Throwable) {
        logger.warn("ConfigState", "config $configId state $stateType code $code: ${error.message}")
        owner.reportStatus(configId, stateType, code)
    }

    private fun pointAt(config: ConfigCacheEntry): ConfigTrace = trace(config.configId).apply {
        configType = config.type
        configVersion = config.version
        configPath = dirConfig.buildConfigPath(config.configId, config.version, config.type)
    }
}
