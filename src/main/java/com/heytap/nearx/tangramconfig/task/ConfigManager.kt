/*
 * Loads and tracks cloud configs for one product, both from bundled local configs and from remote
 * updates. Bundled configs are parsed and copied into local storage by type. The stored files are
 * then scanned and handed to the caller together with a readiness hook. Update requests remove
 * keys the reporter already tracks or that are defaults, then pass the rest to a lazily built
 * ConfigUpdater. ConfigUpdater calls back through the ConfigListener and Callback methods. The
 * ConfigReporter instance is shared by all of these steps and records each config's state.
 */
package com.heytap.nearx.tangramconfig.task

import android.content.Context
import com.heytap.env.TestEnv
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.listener.ConfigListener
import com.heytap.nearx.tangramconfig.api.LocalConfig
import com.heytap.nearx.tangramconfig.retry.IRetryPolicy
import com.heytap.nearx.tangramconfig.bean.ConfigCacheEntry
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.logic.ConfigLogic
import com.heytap.nearx.tangramconfig.logic.DefaultConfigLogic
import com.heytap.nearx.tangramconfig.model.MatchConditions
import com.heytap.nearx.tangramconfig.net.HttpClient
import com.heytap.nearx.tangramconfig.g.ConfigReporter
import com.heytap.nearx.tangramconfig.cache.ConfigFileCache
import com.heytap.nearx.tangramconfig.cache.ConfigStreamParser
import com.heytap.nearx.tangramconfig.cache.GzipConfigCache
import com.heytap.nearx.tangramconfig.task.cache.LocalConfigCache
import com.heytap.nearx.tangramconfig.task.cache.ZipConfigCache
import com.heytap.nearx.tangramconfig.update.UpdateRequest
import com.heytap.nearx.tangramconfig.util.LogUtil
import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 配置管理器类，主管本地配置加载以及远程配置拉取
 * 1. 维护一个checkTask，用于配置文件的更新；
 * 2. 记录，查询配置更新文件状态信息；
 * 3. 根据本地配置文件，查询和反馈配置状态
 */
class ConfigManager private constructor(
        private val controller: CloudConfigCtrl,
        /**
         * 模块代码
         */
        private val productId: String,
        private val appId: Int,
        private val dirConfig: ConfigFileManager,
        private val matchConditions: MatchConditions,
        private var defaultConfigs: List<String>
) : ConfigListener<ConfigCacheEntry>, Callback {
    /**
     * Forwards its arguments unchanged to the private constructor.
     */
    companion object Factory {
        fun create(
                controller: CloudConfigCtrl,
                productId: String,
                appId: Int,
                dirConfig: ConfigFileManager,
                matchConditions: MatchConditions,
                defaultConfigs: List<String>
        ): ConfigManager {
            return ConfigManager(controller, productId, appId, dirConfig, matchConditions, defaultConfigs)
        }
    }

    /**
     * Built on first use. The block reads reporter, which is declared below it, so it must not be
     * forced during construction. It yields null when the controller has no IRetryPolicy service.
     * With no updater, onConfigLoaded does nothing and both request methods return false.
     */
    private val lazyCheckTask: Lazy<ConfigUpdater?> = lazy {
        val httpClient = controller.getService(HttpClient::class.java) ?: HttpClient.defaultClient()
        val retryPolicy = controller.getService(IRetryPolicy::class.java)
        val configLogic = controller.getService(ConfigLogic::class.java) ?: DefaultConfigLogic()

        retryPolicy?.let {
            ConfigUpdater(ConfigRequest(httpClient, controller, productId, matchConditions),
                    dirConfig, controller, reporter, httpClient, it, configLogic, getSignatureKey(), this)
        }
    }

    private val checkTask: ConfigUpdater? by lazyCheckTask

    /**
     * 配置事件跟踪
     */
    val reporter = ConfigReporter(this, dirConfig, controller.getLogger())

    private fun getTrace(configId: String): ConfigTrace {
        return reporter.trace(configId)
    }

    /**
     * Handles each local config on its own. A parse or copy failure is logged and passed to the
     * controller, and the loop moves on. The returned list holds only entries that parsed
     * successfully.
     */
    private fun copyAssetConfigs(context: Context, localConfigs: List<LocalConfig>): List<ConfigCacheEntry> {
        val copyList = CopyOnWriteArrayList<ConfigCacheEntry>()
        for (localConfig in localConfigs) {
            try {
                // The stream parser checks the bytes against the signature key and reports through
                // the trace of each config id it meets.
                val result = ConfigStreamParser(dirConfig, ByteArrayInputStream(localConfig.loadBytes()),
                        getSignatureKey()) {
                    getTrace(it)
                }.loadResult()
                if (result.success) {
                    // A null entry on success throws here and is handled by the catch
                    // below.
                    val config = result.entry!!
                    // The type selects the cache that copies the parsed result into storage. An
                    // entry of any other type is copied nowhere but is still added to the list.
                    when (config.type) {
                        1 -> {
                            log("Local unzip ConfigItem[${config.configId}] and copy to database dir: $result", "Asset")
                            GzipConfigCache(dirConfig, result, null).loadResult()
                        }
                        2 -> {
                            log("Local unzip ConfigItem[${config.configId}] and copy to file dir: $result", "Asset")
                            ConfigFileCache(dirConfig, result, null).loadPath()
                        }
                        3 -> {
                            log("Local unzip ConfigItem[${config.configId}] and copy to ZipFile dir: $result", "Asset")
                            ZipConfigCache(dirConfig, result, null).loadResult()
                        }
                    }
                    copyList.add(result.entry!!)
                } else {
                    log("Local ConfigItem[${result.entry?.configId}] ," +
                            "$result taskName:LocalSourceCloudTask checkFileFailed", "Asset")
                }
            } catch (e: Exception) {
                log("copy default assetConfigs failed: $e", "Asset")
                controller.onUnexpectedException(e.message ?: "copy default assetConfigs failed: ", e)
            }
        }
        return copyList
    }

    private fun log(msg: Any, tag: String = "DataSource") {
        controller.getLogger().log(tag, msg.toString())
    }

    /**
     * The same key is used both by the asset parser and by ConfigUpdater. In a test environment it
     * comes from TestEnv.
     */
    private fun getSignatureKey(): String {
        return if (controller.getEnv().isTest()) TestEnv.cloudConfigSignatureKey()
        else "3059301306072a8648ce3d020106082a8648ce3d0301070342000458cb8f2f16eb356643b9bc7b7251091dc62d40bebe6daedc0572f93faaeeaa30d0972756dae4e181a450e195e3c41aecdafdcb9bfef9739427edeb5eec8d39da"
    }

    fun getTracker() = reporter

    /**
     * The non-null assertions throw if the item has no config_code, type or version. Each log line
     * from the request is written under the TASK tag.
     */
    override fun createUpdateRequest(configItem: UpdateConfigItem) =
            UpdateRequest.create(appId, productId, configItem.config_code!!, configItem.type!!, configItem.version!!,
                    matchConditions.primaryConditions(), matchConditions.customConditions(), controller, reporter) {
                log(it, "TASK")
            }

    override fun sendEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        controller.recordCustomEvent(context, categoryId, eventId, map)
    }

    /**
     * context is not used. Nothing happens when the config already has a stored version above 0 or
     * is held in LocalConfigCache.
     */
    fun checkUpdate(context: Context, configId: String, fromReq: Boolean) {
        // check Whether local config not exists
        if (dirConfig.getConfigVersion(configId) <= 0 && !LocalConfigCache.getInstance().contains(configId)) {
            if (fromReq) {
                // Skips the request only in debug mode with a stored product version.
                if (controller.isDebugMode() && dirConfig.getProductVersion() != 0) {
                    LogUtil.log("preloadIfConfigUnExists", "不进行请求更新")
                } else {
                    controller.checkUpdateKeys(false, listOf(configId))
                }
            } else {
                // When the call is not driven by a request, the missing config is recorded in the
                // reporter as state 0 with code -4.
                reporter.reportState(0, configId, -4,
                        IllegalStateException("request configs failed [timeInterval or network Useless] when checking update.."))
            }
        }
    }

    /**
     * Steps run in a fixed order: register the defaults, copy the assets, record them as loaded,
     * then scan storage. The scan therefore includes the freshly copied assets. The defaultConfigs
     * parameter shadows the property: the filter in the request methods keeps using the list given
     * to create.
     */
    fun preloadConfigs(context: Context, localConfigs: List<LocalConfig>, defaultConfigs: List<String>,
                       callback: (List<ConfigCacheEntry>, () -> Unit) -> Unit) {
        reporter.register(defaultConfigs)
        val assetConfigs = copyAssetConfigs(context, localConfigs)
        reporter.addLoadedConfigs(assetConfigs)
        val configs = refreshLocalConfigs()
        // Readiness is not reported here. The callback receives the scanned configs and a function
        // that calls reporter.onConfigsReady only when the caller invokes it.
        callback(configs) {
            reporter.onConfigsReady(configs)
        }
    }

    /**
     * 更新流程回调 -- 完成更新
     */
    override fun onConfigLoaded(result: ConfigCacheEntry) {
        // Passes only the id, type and version on to the updater.
        checkTask?.handleConfigLoaded(result.configId, result.type, result.version)
    }

    fun reportStatus(configId: String, stateType: Int, stateCode: Int) {
        controller.onConfigChecked(stateType, configId, stateCode)
    }

    /**
     * 更新流程回调 -- 更新失败
     */
    override fun onConfigLoadFailed(t: Throwable) {
        log("on config Data loaded failure: $t")
    }

    fun registerConfigs(configList: List<String>) {
        reporter.register(configList)
    }

    /**
     * 请求更新指定 keyList 下的配置
     * @param context System Context
     * @param keyList 更新配置 keyList
     */
    fun requestUpdateKeys(context: Context, keyList: List<String>, force: Boolean = true): Boolean {
        // Tracked and default keys are skipped: checkTask checks every tracked config anyway. With
        // keyList [a,b,c], tracked [a] and defaults [b], [c] is requested besides them. An empty
        // keyList (what every internal caller sends) checks the tracked configs; when a non-empty
        // keyList leaves none, state 100 is notified and false returned.
        val filterList = keyList.minus(reporter.trackedConfigs()).minus(defaultConfigs)
        // An empty keyList skips this branch and reaches checkTask with an empty list.
        if (filterList.isEmpty() && keyList.isNotEmpty()) {
            controller.notifyDelayed(100)
            return false
        } else {
            return checkTask?.requestUpdateConfigs(
                    context,
                    productId,
                    filterList.toList(),
                    force
            ) ?: false
        }
    }

    /**
     * controller 状态满足时才请求更新
     */
    fun requestUpdateIfEnabled(context: Context, keyList: List<String>, force: Boolean = true): Boolean {
        // Returns false when the controller is not running or no key survives filtering. Unlike
        // requestUpdateKeys, an empty keyList is never forwarded and no delay is notified. For
        // example, keys [a,b] with tracked [a] request [b]. The trailing false goes to the updater
        // as an extra argument.
        return controller.getIsRunning() &&
                keyList.minus(reporter.trackedConfigs())
                        .minus(defaultConfigs)
                        .takeIf { it.isNotEmpty() }
                        ?.let {
                            checkTask?.requestUpdateConfigs(
                                    context,
                                    productId,
                                    it.toList(),
                                    force,
                                    false
                            ) ?: false
                        } ?: false
    }

    fun refreshLocalConfigs(): List<ConfigCacheEntry> {
        log("start checkout local configFiles and do merge when duplicated.", "DataSource")
        // A scan failure is reported to the controller, and an empty list is returned instead of
        // throwing.
        val newConfigList: List<ConfigCacheEntry> = try {
            dirConfig.scanFileConfigs()
        } catch (e: Exception) {
            log("checkUpdateRequest failed, reason is $e", "Request")
            controller.onUnexpectedException(e.message ?: "", e)
            CopyOnWriteArrayList()
        }
        log("refresh local configs and newConfigList is $newConfigList", "DataSource")
        return newConfigList
    }

    /**
     * Synchronized on this manager. It records state 0 with code -4 for every config the reporter
     * tracks, and sends no request.
     */
    @Synchronized
    fun cancelPendingRequests() {
        for (configId in reporter.trackedConfigs()) {
            reporter.reportState(0, configId, -4,
                    IllegalStateException("request configs failed [timeInterval or network Useless] when checking update.."))
        }
    }

    /**
     * Forwards the error to the controller so it is handled the same way as the asset and scan
     * failures above.
     */
    override fun onUnexpectedException(msg: String, throwable: Throwable) {
        controller.onUnexpectedException(msg, throwable)
    }
}
