/*
 * Central controller for one product's cloud configuration. The nested Builder turns device data,
 * services and factories into a CloudConfigCtrl, caches it weakly per InstanceKey, and starts
 * initialization through dispatch. Initialization preloads the local and registered configs
 * through ConfigManager, then requests updates at once, defers them or cancels the pending ones,
 * depending on network state, DelayController and the stored product version. Later update
 * requests go through checkUpdate and checkUpdateKeys. These either call ConfigManager directly or
 * queue a delayed message on a per-controller HandlerThread, which MessageCallback then sends.
 * Config instances are built per module by the data provider factory, cached in configInstances
 * and rebuilt when onConfigChecked reports another config type; lastUpdateTime, isRunning and
 * updatePending are shared by all these paths to throttle and gate requests.
 */
package com.heytap.nearx.tangramconfig

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.text.TextUtils
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.anotation.AnnotationParser
import com.heytap.nearx.tangramconfig.api.AppArea
import com.heytap.nearx.tangramconfig.api.AreaHost
import com.heytap.nearx.tangramconfig.api.ConfigInstance
import com.heytap.nearx.tangramconfig.api.ConfigListener
import com.heytap.nearx.tangramconfig.api.ConfigParser
import com.heytap.nearx.tangramconfig.a.Converter
import com.heytap.nearx.tangramconfig.api.DefaultStatisticHandler
import com.heytap.nearx.tangramconfig.api.EntityAdapter
import com.heytap.nearx.tangramconfig.api.ExceptionHandler
import com.heytap.nearx.tangramconfig.api.LocalConfig
import com.heytap.nearx.tangramconfig.api.RetryConfig
import com.heytap.nearx.tangramconfig.api.StateHandler
import com.heytap.nearx.tangramconfig.api.StatisticHandler
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.bean.NotifyScheduler
import com.heytap.nearx.tangramconfig.bean.SenderResult
import com.heytap.nearx.tangramconfig.core.CheckPolicy
import com.heytap.nearx.tangramconfig.task.ConfigManager
import com.heytap.nearx.tangramconfig.task.ConfigFileManager
import com.heytap.nearx.tangramconfig.delay.DelayController
import com.heytap.nearx.tangramconfig.holder.AppContextHolder
import com.heytap.nearx.tangramconfig.impl.DefaultAreaHost
import com.heytap.nearx.tangramconfig.g.EntityConverter
import com.heytap.nearx.tangramconfig.impl.DefaultEntityAdapterFactory
import com.heytap.nearx.tangramconfig.impl.LocalDataInstance
import com.heytap.nearx.tangramconfig.impl.NetDataInstance
import com.heytap.nearx.tangramconfig.impl.NewVersionDataInstance
import com.heytap.nearx.tangramconfig.impl.NotifyHandler
import com.heytap.nearx.tangramconfig.kit.ResultCallback
import com.heytap.nearx.tangramconfig.model.ConfigParams
import com.heytap.nearx.tangramconfig.model.DeviceInfo
import com.heytap.nearx.tangramconfig.model.InstanceKey
import com.heytap.nearx.tangramconfig.model.MatchConditions
import com.heytap.nearx.tangramconfig.net.HttpClient
import com.heytap.nearx.tangramconfig.net.INetworkCallback
import com.heytap.nearx.tangramconfig.proxy.ParamHandler
import com.heytap.nearx.tangramconfig.proxy.ProxyManager
import com.heytap.nearx.tangramconfig.retry.DefaultRetryPolicy
import com.heytap.nearx.tangramconfig.retry.IRetryPolicy
import com.heytap.nearx.tangramconfig.thread.TaskExecutor
import com.heytap.nearx.tangramconfig.trace.TraceRunner
import com.heytap.nearx.tangramconfig.track.TrackUtil
import com.heytap.nearx.tangramconfig.util.AppInfoUtil
import com.heytap.nearx.tangramconfig.util.ChannelReader
import com.heytap.nearx.tangramconfig.util.DebugUtil
import com.heytap.nearx.tangramconfig.util.LogUtil
import com.heytap.nearx.tangramconfig.util.PackageUtil
import com.heytap.nearx.tangramconfig.util.ProcessNames
import com.heytap.nearx.tangramconfig.util.SystemPropUtil
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Built only by Builder.build, which registers every service before dispatch starts
 * initialization. As a ConfigListener it receives gateway version notices (notifyUpdate) and
 * per-config check results (onConfigChecked), and it lends its service registry to the
 * collaborators given this controller.
 */
class CloudConfigCtrl private constructor(
    private val context: Context,
    private val env: ConfigEnvironment,
    private val logger: Logger,
    maxRetry: Int,
    private val dataProviderFactory: ConfigInstance.Factory<*>,
    private val entityConverterFactory: Converter.Factory,
    private val entityAdapterFactories: MutableList<EntityAdapter.Factory>,
    private val dataSources: MutableList<LocalConfig>,
    private val configClasses: List<Class<*>>,
    private val productId: String,
    appId: String,
    private var spec: MatchConditions,
    private val defaultSpec: MatchConditions,
    private val firstInit: Boolean,
    private val cloudEnabled: Boolean,
    appPkg: String,
    private var debugOn: Boolean,
    private var isDebug: Boolean,
    private val retryConfig: RetryConfig,
    private val countryCode: String,
    initialIds: List<String>
) : ConfigListener {

    /**
     * When true, checkUpdate skips both the offline refusal and the throttle refusal, and
     * checkUpdateKeys sends right away instead of deferring.
     */
    private var ignoreRequestLimits = false
    /**
     * Created lazily under delayLock by checkUpdateKeys on delayThread's looper, and reset to null
     * together with the thread when no looper is available.
     */
    private var delayHandler: Handler? = null
    private var delayThread: HandlerThread? = null
    /**
     * Wall-clock millis of the last request ConfigManager accepted, or of a delayed fetch started
     * in notifyUpdate. shouldRequest measures its 120000 ms window from here and checkGatewayDue
     * its minGatewayCheckInterval; the starting value of 0 lets the first call of each through.
     */
    private var lastUpdateTime: Long = 0

    /**
     * Fixed one-element list that findConverter searches; the entityConverterFactory constructor
     * argument is not in it and is read only by checkReuse.
     */
    private val converterFactories: List<Converter.Factory>? = listOf(EntityConverter.factory)

    /**
     * ProxyManager bound to this controller: it builds service proxies, binds config ids, resolves
     * config info and parameter handlers, and its observer watches every instance built in
     * getInstance.
     */
    private val instanceFetch = ProxyManager(this)

    /**
     * Class-keyed store behind getService and putService; Builder.build fills it before dispatch,
     * so runOnMain can look up AreaHost, IRetryPolicy and StateHandler.
     */
    private val serviceRegistry = ServiceRegistry()

    // interface Instance cacheMap
    private val configInstances = ConcurrentHashMap<String, ConfigInstance<*>>()

    /**
     * Version passed to create() for each config id, stored only on the first create for that id;
     * getInstance copies it into the trace's configType, and getConfigVersion returns it.
     */
    private val configsCode = ConcurrentHashMap<String, Int>()

    /**
     * Shared with ConfigManager and DelayController; its product version of 0 is handled in
     * runOnMain as "no local cache" and forces a full request.
     */
    private val fileManager = ConfigFileManager(
            context,
            env,
            productId,
            appId,
            spec,
            logger,
            cloudEnabled,
            appPkg,
            defaultSpec
    )

    /**
     * Declared after fileManager because this initializer reads it, and Kotlin runs property
     * initializers in declaration order. It performs preloading and all update requests, and its
     * reporter supplies each ConfigTrace.
     */
    private val dataSourceManager = ConfigManager.create(
            this,
            productId,
            maxRetry,
            fileManager,
            spec,
            initialIds
    )

    /**
     * Stays false until the preloadConfigs callback sets it; until then requestConfig does nothing
     * and getInstance sends no per-config request. With firstInit true, only the callback paths
     * that reach a compareAndSet set it.
     */
    private val isRunning = AtomicBoolean(false)

    /**
     * Guards the lazy creation of delayThread and delayHandler so that concurrent callers build at
     * most one of each.
     */
    private val delayLock = Any()

    /**
     * Per-product key names passed to CheckPolicy.init; for productId "p1" they become
     * "p1-intervalParameter" and "p1-lastCheckUpdateTime".
     */
    private val intervalKey = "$productId-intervalParameter"

    private val lastCheckKey = "$productId-lastCheckUpdateTime"

    /**
     * Decides inside checkUpdateKeys whether deferral applies (isEnabled, isReady) and for how
     * long (delayTime); MessageCallback calls onDelayEnd before the deferred request.
     */
    private val checkPolicy = CheckPolicy(this)

    /**
     * Set when checkUpdateKeys queues a delayed message. It is cleared when the deferred request
     * is not accepted or when the initial check in runOnMain fails. While it is true, another
     * delayed message can be queued only after 120000 ms have passed since lastUpdateTime.
     */
    var updatePending = AtomicBoolean(false)

    /**
     * Extra config ids added to each checkUpdateKeys scan for never-fetched configs; like
     * delayKeys they only affect that scan, not the key list that is sent.
     */
    private val asyncKeys = CopyOnWriteArrayList<String>()
    /**
     * Config ids registered through create(), with no duplicates; getDelayKeys hands out a copy.
     */
    private val delayKeys = CopyOnWriteArrayList<String>()

    /**
     * When enabled, updates are requested even offline, deferral is skipped, and notifyUpdate
     * fetches through it before checking keys.
     */
    private val delayController = DelayController(this, fileManager)

    private val traceRunner = TraceRunner(this, fileManager)

    /**
     * Gets the StateHandler in runOnMain; notifyDelayed sends notices through it.
     */
    private val handlerSender = NotifyHandler(this)

    /**
     * Searches entityAdapterFactories from the entry just after skipPast and returns the first
     * non-null adapter. If none matches it throws IllegalArgumentException listing the skipped and
     * tried factory class names. Example: with three factories and skipPast at index 0, indices 1
     * and 2 are tried and index 0 is listed as skipped. Earlier factories therefore take priority,
     * which addAdapterFactory's index controls.
     */
    private fun findCallAdapter(
        skipPast: EntityAdapter.Factory?,
        returnType: Type?,
        annotations: Array<Annotation>?
    ): EntityAdapter<*, *> {
        // The nullable parameters fail fast here with IllegalArgumentException naming the null
        // argument, before any factory is asked.
        require(returnType != null) { "returnType == null" }
        require(annotations != null) { "annotations == null" }
        // indexOf returns -1 when skipPast is null or not registered, so start becomes 0 and every
        // factory is tried.
        val start = entityAdapterFactories.indexOf(skipPast) + 1
        for (i in start until entityAdapterFactories.size) {
            val adapter = entityAdapterFactories[i].get(returnType, annotations, this)
            if (adapter != null) {
                return adapter
            }
        }
        val builder = StringBuilder("Could not locate call adapter for ")
                .append(returnType)
                .append(".\n")
        // The skipped section is written only when skipPast was given; if it was not in the list,
        // start is 0 and the section stays empty.
        if (skipPast != null) {
            builder.append("  Skipped:")
            for (i in 0 until start) {
                builder.append("\n   * ").append(entityAdapterFactories[i].javaClass.name)
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        for (i in start until entityAdapterFactories.size) {
            builder.append("\n   * ").append(entityAdapterFactories[i].javaClass.name)
        }
        throw IllegalArgumentException(builder.toString())
    }

    /**
     * Same search scheme as findCallAdapter. converterFactories holds only
     * EntityConverter.factory.
     */
    private fun <In, Out> findConverter(
        skipPast: Converter.Factory?,
        inType: Type,
        outType: Type
    ): Converter<In, Out> {
        // start is 0 when skipPast is null; with the single entry, either EntityConverter.factory
        // supplies the converter or the method throws.
        val start = converterFactories!!.indexOf(skipPast) + 1
        for (i in start until converterFactories.size) {
            val converter: Converter<In, Out>? = converterFactories[i].createConverter(this, inType, outType)
            if (converter != null) {
                return converter
            }
        }
        val builder = StringBuilder("Could not locate converter from ")
                .append(inType)
                .append(" to ")
                .append(outType)
                .append(".\n")
        if (skipPast != null) {
            builder.append("  Skipped:")
            for (i in 0 until start) {
                builder.append("\n   * ").append(converterFactories[i].javaClass.name)
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        for (i in start until converterFactories.size) {
            builder.append("\n   * ").append(converterFactories[i].javaClass.name)
        }
        throw IllegalArgumentException(builder.toString())
    }

    /**
     * Debug-level output under a default tag; a null msg is logged as the text "null".
     */
    private fun log(msg: Any?, tag: String = "CloudConfig") {
        logger.debug(tag, msg.toString())
    }

    private fun logWarn(msg: Any?, tag: String) {
        logger.warn(tag, msg.toString())
    }

    /**
     * Warning under the fixed tag, used by Builder.checkReuse to report settings that a reused
     * controller does not take over.
     */
    private fun logCloudConfig(message: String) {
        logger.warn("CloudConfig", message)
    }

    /**
     * Called from checkReuse when a cached controller is handed back. It registers the config ids
     * of the given classes with ConfigManager and then checks for updates, unless debugOn is set
     * and a product version is already stored. Null or empty input does nothing.
     */
    private fun appendDefaultConfigs(configs: Array<out Class<*>>?) {
        if (configs == null || configs.isEmpty()) {
            return
        }
        // getConfigInfoFor returns (configId, version); only the id is registered here.
        val configIds = configs.map { getConfigInfoFor(it).first }
        dataSourceManager.registerConfigs(configIds)
        if (debugOn && fileManager.getProductVersion() != 0) {
            logger.debug("appendDefaultConfigs", "使用内存已有tangram，初始化不进行请求更新")
        } else {
            checkUpdateKeys(false)
        }
    }

    /**
     * lastUpdateTime is stamped only when ConfigManager accepts, so a refused request does not
     * open the 120 s throttle window. MessageCallback also uses this method for deferred requests.
     */
    private fun requestUpdateKeys(keyList: List<String>): Boolean {
        return dataSourceManager.requestUpdateKeys(context, keyList)
                .also {
                    if (it) {
                        this.lastUpdateTime = System.currentTimeMillis()
                    }
                }
    }

    /**
     * Throttle for checkUpdate: within 120000 ms of lastUpdateTime it warns and returns false
     * unless forced. Example: last request at 1000000 ms and a call at 1100000 ms give a
     * difference of 100000, which is at most 120000, so the call is refused.
     */
    private fun shouldRequest(forced: Boolean): Boolean {
        if (System.currentTimeMillis() - lastUpdateTime <= 120000L && !forced) {
            logWarn(
                    "you has already requested in last 120 seconds from CheckUpdate",
                    "Update($productId)"
            )
            return false
        }
        return true
    }

    /**
     * Sends a request with a new empty key list and stamps lastUpdateTime when it is accepted;
     * runOnMain uses it wherever a full request is wanted instead of the per-key check.
     */
    private fun requestUpdateNow(forced: Boolean): Boolean {
        return dataSourceManager.requestUpdateKeys(context, CopyOnWriteArrayList<String>())
                .also {
                    if (it) {
                        this.lastUpdateTime = System.currentTimeMillis()
                    }
                }
    }

    /**
     * 在主线程调用时切换到后台线程初始化，否则直接在当前线程初始化
     */
    private fun dispatch() {
        // Directory migration and cleanup of other conditions finish before runOnMain starts, on
        // whichever thread is used.
        if (ProcessNames.isMainThread()) {
            TaskExecutor.execute {
                fileManager.migrateLegacyDirs()
                fileManager.cleanOtherConditions()
                LogUtil.debug("CloudConfigCtrl", " running Main Thread")
                runOnMain()
            }
        } else {
            fileManager.migrateLegacyDirs()
            fileManager.cleanOtherConditions()
            LogUtil.debug("CloudConfigCtrl", "running IO Thread")
            runOnMain()
        }
    }

    /**
     * Initializes in a fixed order: package info, CheckPolicy, DelayController, then the registry
     * services, and only then preloading. It runs on a TaskExecutor thread when build was called
     * on the main thread, otherwise on the caller's thread.
     */
    private fun runOnMain() {

        PackageUtil.init(context, spec.appPkg)

        checkPolicy.init(isDebug, intervalKey, lastCheckKey, countryCode)

        delayController.start()

        // Each lookup allows a missing service; on the Builder.build path AreaHost, IRetryPolicy
        // and StateHandler are always registered, so all three get attached.
        val areaHost = getService(AreaHost::class.java)
        areaHost?.attach(this)

        TrackUtil.init(context, "unspecified")

        val retryPolicy = getService(IRetryPolicy::class.java)
        // spec.maxRetryCount is the Builder's maxRetryCount when that is above 0, otherwise the
        // device default (see buildSpec).
        retryPolicy?.attach(this, context, spec.maxRetryCount)

        val stateHandler = getService(StateHandler::class.java)
        stateHandler?.let {
            handlerSender.register(it)
        }

        // The ids come from the classes given to setEnvSpec; preloadConfigs loads them together
        // with the asset-backed data sources.
        val configIds = configClasses.map { clazz ->
            getConfigInfoFor(clazz).first
        }

        // The callback first calls the supplied stateListener. It then chooses between an
        // immediate full request, a check of the tracked keys, or cancelling the pending requests.
        dataSourceManager.preloadConfigs(context, dataSources, configIds) { _, stateListener ->
            if (!isFirstInit()) {
                isRunning.set(true)
            }
            stateListener()
            if (isNetworkOn()) {
                // In debug mode with a stored product version, the per-key check is skipped: a
                // full request goes out only if DelayController is enabled, and either way the
                // callback ends here.
                if (isDebugMode() && fileManager.getProductVersion() != 0) {
                    logger.debug("InitCheckUpdate", "本地存在配置并且已有网关，初始化不进行请求更新")
                    if (!delayController.isEnabled()) {
                        return@preloadConfigs
                    }
                    requestUpdateNow(false)
                    return@preloadConfigs
                }
                logger.debug("InitCheckUpdate", "初始化进行请求更新")
                // A product version of 0 means nothing is cached, so a full request with an empty
                // key list replaces the per-key check.
                if (fileManager.getProductVersion() == 0) {
                    logger.debug("InitCheckUpdate", "本地无缓存，初始化进行请求更新")
                    requestUpdateNow(false)
                    return@preloadConfigs
                }
                // A true result means a request was accepted or a deferred one queued; a false
                // result clears updatePending so that a later deferral is not blocked.
                val needCheckUpdate = checkUpdateKeys(false)
                isRunning.compareAndSet(false, true)
                if (!needCheckUpdate) {
                    updatePending.set(false)
                }
                log(
                        "on ConfigInstance initialized , net checkUpdating ${
                            if (needCheckUpdate) {
                                "success"
                            } else {
                                "failed"
                            }
                        }" + ", and fireUntilFetched[${isFirstInit()}]\n"
                )
                // A started or queued check ends the callback; only a failed check falls through
                // to cancellation.
                if (needCheckUpdate) {
                    return@preloadConfigs
                }
            } else {
                // Offline, the controller still becomes running so that later requestConfig calls
                // can proceed; only an enabled DelayController triggers a request here.
                isRunning.compareAndSet(false, true)
                if (delayController.isEnabled()) {
                    requestUpdateNow(false)
                    return@preloadConfigs
                }
            }
            // This is reached only when no update request was started, so every tracked config is
            // told (code -4) that none was made.
            getConfigController().cancelPendingRequests()
        }
    }

    /**
     * Gate for notifyUpdate: true only when more than minGatewayCheckInterval (90000 ms) has
     * passed since lastUpdateTime; otherwise it logs a warning quoting the interval in seconds
     * (90).
     */
    private fun checkGatewayDue(): Boolean {
        return if ((System.currentTimeMillis() - lastUpdateTime) > minGatewayCheckInterval) {
            true
        } else {
            logWarn(
                    "you has already requested in last ${minGatewayCheckInterval / 1000} seconds [Gateway version checker] form Gateway",
                    "Update($productId)"
            )
            false
        }
    }

    /**
     * Returns the version registered through create() for this code, or 0 when create was never
     * called with it.
     */
    fun getConfigVersion(configCode: String): Int {
        return if (configsCode.containsKey(configCode)) {
            configsCode[configCode]!!
        } else {
            0
        }
    }

    /**
     * 获取SDK的上下文对象
     * @return context 应用上下文对象
     * */
    fun getContext(): Context {
        return context
    }

    /**
     * Searches from the first factory; throws IllegalArgumentException when no factory matches.
     */
    fun getCallAdapter(
        returnType: Type,
        annotations: Array<Annotation>
    ): EntityAdapter<*, *> {
        return findCallAdapter(null, returnType, annotations)
    }

    /**
     * The result type is nullable, but findConverter either returns a converter or throws.
     */
    fun <In, Out> getConverter(
        inType: Type,
        outType: Type
    ): Converter<In, Out>? {
        return findConverter(null, inType, outType)
    }

    /**
     * Unless forceNew is set, a module's cached instance is handed back. Otherwise a new instance is
     * built, replaces the cached one in configInstances and adds another observer to the trace.
     */
    fun getInstance(
        moduleId: String,
        configType: Int,
        forceNew: Boolean = false
    ): ConfigInstance<*>? {
        if (!forceNew) {
            configInstances[moduleId]?.let { return it }
        }
        val configTrace = getConfigTrace(moduleId)
        // The caller's type fills the trace only while it is still 0, and a version stored by
        // create() then overrides it.
        if (configTrace.configType == 0) {
            configTrace.configType = configType
        }
        // A trace that needs an update triggers a per-config request only after initialization has
        // set isRunning.
        if (isRunning.get() && configTrace.needUpdate()) {
            requestConfig(moduleId)
        }
        if (configsCode.containsKey(moduleId)) {
            configTrace.configType = configsCode[moduleId]!!
        }
        logger.debug("CloudConfig", "configTrace.configType : ${configTrace.configType}")
        logger.debug("CloudConfig", "configTrace.configTrace : $configTrace")
        // Each new instance is subscribed to trace updates through TraceUpdateListener and to the
        // ProxyManager observer, and then cached under moduleId.
        return dataProviderFactory.create(context, configTrace)
                .also {
                    configTrace.registerObserver(TraceUpdateListener(configTrace, it))
                    instanceFetch.observer.observe(it)
                    configInstances[moduleId] = it
                }
    }

    /**
     * Appends the LocalConfig to the shared dataSources list and returns this for chaining.
     */
    fun addConverterFactory(
        iSource: LocalConfig
    ): CloudConfigCtrl {
        dataSources.add(iSource)
        return this
    }

    /**
     * Delegates to ProxyManager.parameterHandler for the argument at argIndex of method.
     */
    fun <H> getMethodAdapter(
        method: Method,
        argIndex: Int,
        type: Type,
        annotations: Array<Annotation>,
        annotation: Annotation
    ): ParamHandler<H>? {
        return instanceFetch.parameterHandler(method, argIndex, type, annotations, annotation)
    }

    /**
     * Callers such as runOnMain, isNetworkOn, recordCustomEvent and onUnexpectedException treat a
     * null result as "service absent".
     */
    override fun <T> getService(clazz: Class<T>): T? {
        return serviceRegistry.get(clazz)
    }

    /**
     * Adds configId to delayKeys for the never-fetched scan and binds it in ProxyManager before
     * the proxy is built. An empty configId is logged as an error; a version is still recorded
     * under the empty key and a proxy is still built.
     */
    fun <T> create(service: Class<T>, configId: String, version: Int): T {
        if (configId.isNotEmpty()) {
            if (!delayKeys.contains(configId)) {
                delayKeys.add(configId)
            }
            instanceFetch.bind(service, configId, version)
        } else {
            logger.error("Create", "create方法中配置项config_code 参数没有设置，请检查设置...")
        }
        // set the version for configId
        if (!configsCode.containsKey(configId)) {
            // The first registration wins: a later create for the same id with another version
            // leaves the stored value unchanged.
            configsCode[configId] = version
        }
        return instanceFetch.create(service, configId, version)
    }

    /**
     * Synchronized so that concurrent gateway notices run one at a time. Because && binds tighter
     * than ||, it proceeds when the network is on and the gateway interval has passed, or whenever
     * DelayController is enabled, and then only for a version newer than the stored product
     * version. Example: stored 5, notice 6, online, last request 100 s ago, so the gate passes and
     * checkUpdateKeys runs.
     */
    @Synchronized
    override fun notifyUpdate(version: Int) {
        log("notify Update :productId $productId, new version $version")
        if (isNetworkOn() && checkGatewayDue() || delayController.isEnabled()) {
            if (version > fileManager.getProductVersion()) {
                // lastUpdateTime is stamped before the fetch, which also opens shouldRequest's 120
                // s window; keys are checked only when the fetch returns a non-empty result.
                if (delayController.isEnabled()) {
                    lastUpdateTime = System.currentTimeMillis()
                    delayController.fetch(version, object : ResultCallback<String> {
                        override fun onResult(result: String?) {
                            if (result.isNullOrEmpty()) {
                                return
                            }
                            log("notify Update 有新的数据 : $result")
                            checkUpdateKeys(false)
                        }
                    })
                } else {
                    checkUpdateKeys(false)
                }
            }
        }
    }

    /**
     * Ignores a factory that is already present. An index at or past the end appends, and a
     * negative index inserts at 0. Example: with a list of size 2, index 5 appends and index -1
     * inserts at position 0. Position sets priority in findCallAdapter.
     */
    fun addAdapterFactory(
        index: Int,
        entityAdapterFactory: EntityAdapter.Factory
    ) {
        if (entityAdapterFactories.contains(entityAdapterFactory)) {
            return
        }

        if (index >= entityAdapterFactories.size)
            entityAdapterFactories.add(entityAdapterFactory)
        else
            entityAdapterFactories.add(max(0, index), entityAdapterFactory)
    }

    /**
     * Rebuilds the module's instance with forceNew when the cached one is not the class for the
     * reported type: 1 means NetDataInstance, 2 LocalDataInstance, 3 NewVersionDataInstance. A
     * missing instance also counts as a mismatch; a matching one is kept, and any other type is
     * only logged.
     */
    override fun onConfigChecked(configType: Int, configId: String, version: Int) {
        log(
                "onConfigChecked: NetWork configType:$configType, configId:$configId, version:$version",
                "ConfigState"
        )
        when (configType) {
            1 ->
                if (configInstances[configId] !is NetDataInstance)
                    getInstance(configId, 1, true)
            2 -> {
                if (configInstances[configId] !is LocalDataInstance)
                    getInstance(configId, 2, true)
            }
            3 -> {
                if (configInstances[configId] !is NewVersionDataInstance)
                    getInstance(configId, 3, true)
            }
            else -> log(
                    "NewWork excation configType：$configType,configId:$configId,version:$version",
                    "ConfigCheck"
            )
        }
    }

    override fun recordCustomEvent(
        context: Context,
        categoryId: String,
        eventId: String,
        map: Map<String, String>
    ) {
        // Forwards to the registered StatisticHandler with a fixed numeric id placed before the
        // category; nothing happens if no handler is registered.
        getService(StatisticHandler::class.java)?.recordCustomEvent(
                context,
                20246,
                categoryId,
                eventId,
                map
        )
    }

    /**
     * Only a non-null parser other than the default is installed on ProxyManager for the given
     * classes.
     */
    fun addEnvironment(parser: ConfigParser?, vararg clazz: Class<*>) {
        if (parser != null && parser != ConfigParser.defaultParser()) {
            instanceFetch.setParser(parser, env, logger, *clazz)
        }
    }

    fun setAnnotationParser(annotationParser: AnnotationParser) {
        instanceFetch.addAnnotationParser(annotationParser)
    }

    /**
     * Builder.build registers every service through this right after construction and before
     * dispatch starts initialization.
     */
    override fun <T> putService(
        clazz: Class<T>,
        service: T
    ) {
        serviceRegistry.put(clazz, service)
    }

    /**
     * Goes straight to ConfigManager with no throttle, no deferral and no update of
     * lastUpdateTime.
     */
    fun requestKeys(keyList: List<String>): Boolean {
        return dataSourceManager.requestUpdateIfEnabled(context, keyList)
    }

    /**
     * Listeners get notice 1 on entry and notice 100 on refusal. The call is refused when offline
     * with DelayController disabled, or when throttled. ignoreRequestLimits overrides both.
     */
    fun checkUpdate(forced: Boolean): Boolean {
        notifyDelayed(1)
        // Example: offline with DelayController disabled makes the first operand true, so the call
        // is refused with notice 100 even when forced, unless ignoreRequestLimits is set.
        if ((!isNetworkOn() && !delayController.isEnabled() || !shouldRequest(forced)) && !ignoreRequestLimits) {
            notifyDelayed(100)
            return false
        }
        return checkUpdateKeys(forced)
    }

    /**
     * Merges keyList with delayKeys and asyncKeys only to test whether some config was never
     * fetched; the request itself always carries keyList alone. It then requests at once or queues
     * one delayed message on a dedicated HandlerThread. It returns true for an accepted immediate
     * request or a queued deferral, and false otherwise, including when the direct fallback was
     * sent because the thread had no looper.
     */
    @JvmName("innerForceUpdate")
    fun checkUpdateKeys(forced: Boolean, keyList: List<String> = CopyOnWriteArrayList()): Boolean {
        var allKeysFetched = true
        try {
            var keys: List<String> = keyList

            if (!delayKeys.isNullOrEmpty()) {
                keys = keyList + delayKeys.toList()
            }

            if (!asyncKeys.isNullOrEmpty()) {
                keys = keys + asyncKeys.toList()
            }

            if (!keys.isNullOrEmpty()) {
                // Int.MIN_VALUE is passed as the default and compared back, so a key with no
                // stored version marks allKeysFetched false; empty ids are skipped. Example: keys
                // [a, b] where b was never stored, so allKeysFetched is false and no delay is
                // used.
                if (keys.any { !TextUtils.isEmpty(it) && fileManager.getConfigVersion(it, Int.MIN_VALUE) == Int.MIN_VALUE }) {
                    logger.debug("CloudConfig", "说明存在未拉取过的配置,不需要离散")
                    allKeysFetched = false
                }
            }
        } catch (throwable: Throwable) {
        }
        // Any one of forced, ignoreRequestLimits, an enabled DelayController, or an unfetched key
        // sends the request immediately.
        val useDelay =
                (!forced && !ignoreRequestLimits && !delayController.isEnabled() && allKeysFetched)

        if (!useDelay) {
            return requestUpdateKeys(keyList)
        }
        // A disabled CheckPolicy also sends immediately.
        if (!checkPolicy.isEnabled()) {
            return requestUpdateKeys(keyList)
        }
        // An enabled but not-ready CheckPolicy sends nothing: the method falls through to notice
        // 100 and returns false.
        if (checkPolicy.isReady()) {
            try {
                // 离散请求在独立的线程上延迟发送
                synchronized(delayLock) {
                    // Checked again inside delayLock so that concurrent callers see the same
                    // thread and handler.
                    if (delayHandler == null) {
                        if (delayThread == null) {
                            // The thread name joins productId, "_dd_" and the current millis.
                            val threadName =
                                    productId + "_dd_" + System.currentTimeMillis()
                            delayThread = HandlerThread(threadName)
                            logger.debug("Delay", "state : ${delayThread!!.state}")
                            delayThread!!.start()
                        }

                        logger.debug("Delay", "state : ${delayThread!!.state}")
                        logger.debug("Delay", "live : ${delayThread!!.isAlive}")
                        logger.debug("Delay", "looper : ${delayThread!!.looper}")

                        // A Handler needs a live looper; HandlerThread.getLooper waits for a
                        // started thread to prepare it and returns null if the thread is not
                        // alive. Without one, the request is sent directly, and the thread is quit
                        // and cleared so the next call tries to create it again.
                        if (delayThread!!.isAlive && delayThread!!.looper != null) {
                            delayHandler = Handler(delayThread!!.looper, MessageCallback(this))
                        } else {
                            logger.debug("Delay", "创建离散线程不成功")
                            requestUpdateKeys(keyList)
                            if (delayThread != null) {
                                delayThread!!.quitSafely()
                                delayThread = null
                            }
                            if (delayHandler != null) {
                                delayHandler = null
                            }
                            return false
                        }
                    }
                }

                // Repeats the direct-send fallback when no handler exists after the locked block.
                if (delayHandler == null) {
                    logger.debug("Delay", "没有准备好离散，直接发送请求")
                    requestUpdateKeys(keyList)
                    if (delayThread != null) {
                        delayThread!!.quitSafely()
                        delayThread = null
                    }
                    return false
                }
            } catch (throwable: Throwable) {
                logger.error("Delay", "离散线程异常", throwable)
            }

            // A queued message with what=1 marks a pending deferral; while one exists, further
            // calls are refused with notice 100.
            if (!delayHandler!!.hasMessages(1)) {
                val currentTime = System.currentTimeMillis()
                // The first caller flips updatePending to true. Later callers get through only
                // once 120000 ms have passed since lastUpdateTime, so a flag left true does not
                // block queuing beyond that window.
                if (updatePending.compareAndSet(
                                false, true
                        ) || currentTime - lastUpdateTime > 120000L
                ) {
                    // The message carries keyList only, not the merged keys, and waits
                    // checkPolicy.delayTime() ms; MessageCallback then sends it on the delay
                    // thread.
                    delayHandler?.obtainMessage()?.apply {
                        what = 1
                        obj = keyList
                        val delayTime = checkPolicy.delayTime()
                        delayHandler?.sendMessageDelayed(this, delayTime)
                    }
                    return true
                } else {
                    logger.debug("Delay", "当前有任务尚未完成，请稍后重试。")
                }
            } else {
                logger.debug("Delay", "正在延迟期间，请稍后重试。")
            }
        }

        // Refusal path: listeners receive notice 100.
        notifyDelayed(100)
        return false
    }

    /**
     * 获取当前SDK的环境
     * @return apiEnv 当前SDK请求的环境
     * */
    fun getEnv(): ConfigEnvironment {
        return env
    }

    /**
     * Builds a proxy through ProxyManager with no config id or version, unlike create().
     */
    override fun <T> getServiceById(service: Class<T>): T {
        return instanceFetch.create(service)
    }

    /**
     * Sends the given notice index together with a fixed "noneedupdate" SenderResult whose numeric
     * fields are -1, 0, 0, 0.
     */
    fun notifyDelayed(msgIndex: Int) {
        handlerSender.send(
                NotifyScheduler(msgIndex),
                SenderResult("noneedupdate", -1, 0, 0, 0)
        )
    }

    /**
     * Changes the shared spec in place; the same MatchConditions object was passed to
     * ConfigFileManager and ConfigManager at construction.
     */
    fun setCountryCode(countryCode: String) {
        spec.countryCode = countryCode
    }

    /**
     * Returns (config id, version) as ProxyManager resolves them from the class;
     * appendDefaultConfigs and runOnMain use only the id.
     */
    @JvmName("innerConfigInfo")
    fun getConfigInfoFor(
        service: Class<*>
    ): Pair<String, Int> {
        return instanceFetch.configInfo(service)
    }

    /**
     * 获取当前SDK的日志打印模块
     * @return logger 当前日志打印对象
     * */
    fun getLogger(): Logger {
        return logger
    }

    /**
     * The trace is owned by ConfigManager's reporter; getInstance registers observers on it and
     * sets its configType.
     */
    fun getConfigTrace(configId: String): ConfigTrace {
        return dataSourceManager.reporter.trace(configId)
    }

    /**
     * 获取当前SDK的产品Id
     * @return productId 产品Id
     * */
    fun getProductId(): String {
        return productId
    }

    /**
     * Does nothing until initialization sets isRunning. Otherwise it asks ConfigManager to check
     * configId, passing true when the network is on or DelayController is enabled.
     */
    fun requestConfig(configId: String) {
        if (!isRunning.get()) {
            return
        }
        dataSourceManager.checkUpdate(context, configId, isNetworkOn() || delayController.isEnabled())
    }

    fun isFirstInit(): Boolean {
        return firstInit
    }

    fun isDebugMode(): Boolean {
        return debugOn
    }

    fun getConfigController(): ConfigManager {
        return dataSourceManager
    }

    fun getRetry(): RetryConfig {
        return retryConfig
    }

    fun getCheckPolicy(): CheckPolicy {
        return checkPolicy
    }

    fun getDelay(): DelayController {
        return delayController
    }

    fun getHandlerSender(): NotifyHandler {
        return handlerSender
    }

    /**
     * Returns a copy, so callers cannot change delayKeys.
     */
    fun getDelayKeys(): List<String> = delayKeys.toList()

    /**
     * Pairs productId with the stored product version, which runOnMain treats as uncached when it
     * is 0.
     */
    override fun productVersion(): Pair<String, Int> {
        return productId to fileManager.getProductVersion()
    }

    fun getIsRunning(): Boolean {
        return isRunning.get()
    }

    override fun onUnexpectedException(
        msg: String,
        throwable: Throwable
    ) {
        getService(ExceptionHandler::class.java)?.onUnexpectedException(
                msg,
                throwable
        )
    }

    override fun isCloudOn(): Boolean {
        return env.isDebug()
    }

    /**
     * Reads the first system property and falls back to the second when the first is null or
     * empty; returns an empty string when neither is set.
     */
    fun getRomVersion(): String? {
        var romVersion = SystemPropUtil.get("ro.build.version.oplusrom")
        if (romVersion.isNullOrEmpty()) {
            romVersion = SystemPropUtil.get("ro.build.version.opporom")
        }
        return romVersion ?: ""
    }

    override fun checkUpdate(): Boolean {
        return checkUpdate(false)
    }

    fun getCountryCode(): String {
        return spec.countryCode
    }

    /**
     * False when no INetworkCallback is registered; Builder.build always registers the Builder's
     * callback, which is the default one unless it was replaced.
     */
    fun isNetworkOn(): Boolean {
        val networkCallback = getService(INetworkCallback::class.java)
        return null != networkCallback && networkCallback.isNetworkAvailable()
    }

    /**
     * Collects settings. build hands back a live cached controller for the same InstanceKey;
     * otherwise it constructs a new one, registers its services and starts initialization.
     */
    class Builder {

        private var debugOn = false
        private var isDebug = false
        /**
         * Replaces the device retry count in both specs only when above 0; it is separate from
         * maxRetry, which goes to ConfigManager.
         */
        private var maxRetryCount = 0
        private var loggerBuilder: Logger.Builder? = null
        private var areaHost: AreaHost? = null
        private var assetNames: Array<String>? = null
        private var configClass: Array<out Class<*>>? = null
        private var exceptionHandler: ExceptionHandler? = null
        private var statisticHandler: StatisticHandler? = null
        private var firstInit = false
        private var retryPolicy: IRetryPolicy? = null
        private var cloudEnabled = false
        private var env = ConfigEnvironment.RELEASE
        private var logLevel: LogLevel = LogLevel.LEVEL_ERROR
        private var area = AppArea.CN
        private var productId = ""
        private var appId = ""
        /**
         * Asset names from setLocalConfigs are turned into LocalConfig entries here at build time.
         */
        private var localConfigs: MutableList<LocalConfig> = CopyOnWriteArrayList()
        private var maxRetry = 100
        private var envSpec: ConfigParser = ConfigParser.defaultParser()
        private var dataProviderFactory: ConfigInstance.Factory<*> =
                ConfigInstance.defaultFactory()

        private var entityConverterFactory: Converter.Factory =
                EntityConverter.factory

        /**
         * Starts with the default adapter factory. The same list object becomes the controller's,
         * so addAdapterFactory on the controller also changes the list this Builder holds.
         */
        private var entityAdapterFactories: MutableList<EntityAdapter.Factory> =
                CopyOnWriteArrayList<EntityAdapter.Factory>().apply {
                    add(DefaultEntityAdapterFactory.create())
                }

        private var params = ConfigParams()
        private var httpClient: HttpClient = HttpClient.defaultClient()
        private var networkCallback: INetworkCallback = INetworkCallback.defaultCallback()
        private var stateHandler: StateHandler = StateHandler.defaultHandler()
        private var packageName = ""
        private var appVersionName = ""
        private var retryConfig: RetryConfig = RetryConfig.defaultConfig()
        /**
         * Filled from DeviceInfo on the first buildSpec or buildDefaultSpec call and reused after
         * that.
         */
        private var hyper = ""
        private var countryCode = ""
        private var initialIds: MutableList<String> = CopyOnWriteArrayList()

        fun setLogLevel(logLevel: LogLevel): Builder {
            this.logLevel = logLevel
            return this
        }

        fun setAreaHost(areaHost: AreaHost): Builder {
            this.areaHost = areaHost
            return this
        }

        /**
         * The classes are always recorded; a null parser keeps the parser set before, which starts
         * as the default.
         */
        fun setEnvSpec(parser: ConfigParser?, vararg clazz: Class<*>): Builder {
            this.configClass = clazz
            if (parser != null) {
                this.envSpec = parser
            }
            return this
        }

        /**
         * Replaces any names set before; they are read only when build runs.
         */
        fun setLocalConfigs(vararg assetNames: String): Builder {
            this.assetNames = arrayOf(*assetNames)
            return this
        }

        fun setExceptionHandler(exceptionHandler: ExceptionHandler): Builder {
            this.exceptionHandler = exceptionHandler
            return this
        }

        @JvmOverloads
        fun setStatisticHandler(
            statisticHandler: StatisticHandler,
            sampleRate: Int
        ): Builder {
            this.statisticHandler = statisticHandler
            return this
        }

        fun setParams(params: ConfigParams): Builder {
            this.params = params
            return this
        }

        fun setDataProviderFactory(dataProviderFactory: ConfigInstance.Factory<*>): Builder {
            this.dataProviderFactory = dataProviderFactory
            return this
        }

        fun setHttpClient(httpClient: HttpClient): Builder {
            this.httpClient = httpClient
            return this
        }

        /**
         * A debug environment raises logging to verbose; a later setLogLevel call can lower it
         * again.
         */
        fun setEnv(env: ConfigEnvironment): Builder {
            this.env = env

            if (env.isDebug()) {
                this.setLogLevel(LogLevel.LEVEL_VERBOSE)
            }
            return this
        }

        fun setProductId(productId: String): Builder {
            this.productId = productId
            return this
        }

        /**
         * Synchronized on this Builder only. It checks productId, resolves the application context
         * and returns a live cached controller if one exists; otherwise it fills in defaults,
         * constructs the controller, registers services, starts initialization and caches a weak
         * reference.
         */
        @Synchronized
        fun build(ctx: Context): CloudConfigCtrl {
            // A blank productId such as "" or "  " throws IllegalArgumentException before anything
            // else runs.
            require(!productId.isBlank()) { "ensure you have set correct product id before use configs!" }

            val context = ProcessNames.applicationContext(ctx)
                    ?: ctx

            // params.keyOf(productId) decides identity: builds with equal keys share one
            // controller while it is still reachable.
            val instanceKey: InstanceKey = params.keyOf(productId)

            // The WeakReference may already be cleared by garbage collection; only a live
            // controller is reused, after checkReuse reports settings that differ.
            if (instanceMapHolder[instanceKey] != null && instanceMapHolder[instanceKey]!!.get() != null) {
                val cached = instanceMapHolder[instanceKey]!!.get()!!
                checkReuse(cached)
                return cached
            }

            // Without an explicit AreaHost, a debug environment uses its own host and other
            // environments use the host of the configured area.
            if (areaHost == null) {
                areaHost = if (env.isDebug()) {
                    DefaultAreaHost(env.host())
                } else {
                    area.areaHost()
                }
            }

            // Each loadBytes call opens its asset again and reads it fully.
            if (assetNames != null) {
                localConfigs.addAll(assetNames!!.map { name ->
                    object : LocalConfig {
                        @Throws(IOException::class)
                        override fun loadBytes(): ByteArray = context.assets.open(name).let {
                            val bytes = it.readBytes()
                            it.close()
                            bytes
                        }
                    }
                }.toList())
            }

            // Debug mode detected by DebugUtil overrides any chosen log level with verbose.
            if (DebugUtil.isDebugEnabled()) {
                logLevel = LogLevel.LEVEL_VERBOSE
            }

            val logger = Logger(logLevel, "NearX.CloudConfig($productId)")
            if (this.loggerBuilder != null) {
                logger.setBuilder(this.loggerBuilder!!)
            }
            LogUtil.setLogger(logger)

            val ctrlContext = ProcessNames.applicationContext(context)
                    ?: context
            return CloudConfigCtrl(
                    ctrlContext,
                    env,
                    logger,
                    maxRetry,
                    dataProviderFactory,
                    entityConverterFactory,
                    entityAdapterFactories,
                    localConfigs,
                    configClass?.toList()
                            ?: CopyOnWriteArrayList(),
                    productId,
                    appId,
                    buildSpec(params, context),
                    buildDefaultSpec(params, context),
                    firstInit,
                    cloudEnabled,
                    packageName,
                    debugOn,
                    isDebug,
                    retryConfig,
                    countryCode,
                    initialIds
            ).apply {
                // A default StatisticHandler is registered when none was set, so recordCustomEvent
                // always has a target on this path.
                val handler =
                        statisticHandler ?: DefaultStatisticHandler(context, logger)

                // add statisticHandler
                putService(StatisticHandler::class.java, handler)

                // add exceptionHandler
                if (exceptionHandler != null) {
                    putService(ExceptionHandler::class.java, exceptionHandler!!)
                }

                // add httpClient
                putService(HttpClient::class.java, httpClient)

                // add areaHost
                putService(AreaHost::class.java, areaHost!!)

                // add retryPolicy
                putService(
                        IRetryPolicy::class.java, retryPolicy ?: DefaultRetryPolicy()
                )

                putService(INetworkCallback::class.java, networkCallback)

                // add stateHandler
                putService(StateHandler::class.java, stateHandler)

                // The custom parser is installed before dispatch, so initialization already uses
                // it.
                if (!configClass.isNullOrEmpty()) {
                    addEnvironment(envSpec, *configClass!!)
                }

                AppContextHolder.init(context)

                // When build runs on the main thread, dispatch returns before initialization
                // finishes, because the work moves to TaskExecutor.
                dispatch()
                // Stored weakly, so the cache alone does not keep the controller alive.
                instanceMapHolder[instanceKey] = WeakReference(this)
            }
        }

        /**
         * A second Builder cannot change most of a live controller: differences in env, services
         * and factories are only logged as warnings. It does apply three things: a new logger
         * builder, a non-default parser for the given classes, and registration plus an update
         * check of configClass through appendDefaultConfigs.
         */
        private fun checkReuse(ctrl: CloudConfigCtrl) {
            // Environments are compared by ordinal.
            if (env.ordinal != ctrl.getEnv().ordinal) {
                ctrl.logCloudConfig("you have set different apiEnv with same cloudInstance[$productId], current env is ${ctrl.getEnv()}")
            }
            if (httpClient != ctrl.getService(HttpClient::class.java)) {
                ctrl.logCloudConfig("you have reset httpClient with cloudInstance[$productId]")
            }
            if (exceptionHandler != null) {
                if (exceptionHandler != ctrl.getService(ExceptionHandler::class.java)) {
                    ctrl.logCloudConfig("you have reset ExceptionHandler with cloudInstance[$productId]")
                }
            }
            if (statisticHandler != null) {
                if (statisticHandler != ctrl.getService(StatisticHandler::class.java)) {
                    ctrl.logCloudConfig("you have reset StatisticHandler with cloudInstance[$productId]")
                }
            }
            if (retryPolicy != null) {
                if (retryPolicy != ctrl.getService(IRetryPolicy::class.java)) {
                    ctrl.logCloudConfig("you have reset IRetryPolicy with cloudInstance[$productId]")
                }
            }
            if (networkCallback != ctrl.getService(INetworkCallback::class.java)) {
                ctrl.logCloudConfig("you have reset INetworkCallback with cloudInstance[$productId]")
            }
            if (dataProviderFactory != ctrl.dataProviderFactory) {
                ctrl.logCloudConfig("you have set different dataProviderFactory with same cloudInstance[$productId]..")
            }
            if (entityConverterFactory != ctrl.entityConverterFactory) {
                ctrl.logCloudConfig("you have set different entityConverterFactory with same cloudInstance[$productId]..")
            }
            if (entityAdapterFactories != ctrl.entityAdapterFactories) {
                ctrl.logCloudConfig("you have set different entityAdaptFactories with same cloudInstance[$productId]..")
            }
            if (loggerBuilder != null) {
                ctrl.getLogger().setBuilder(loggerBuilder!!)
            }
            if (envSpec != ConfigParser.defaultParser()) {
                if (configClass?.isNotEmpty() == true) {
                    ctrl.addEnvironment(envSpec, *configClass!!)
                }
            }
            ctrl.appendDefaultConfigs(configClass)
            ctrl.getLogger().info("CloudConfig", "use cached cloudConfig Instance...")
        }

        /**
         * A maxRetryCount above 0 overrides the device default. hyper is filled once and kept on
         * the builder, so buildDefaultSpec reuses it.
         */
        private fun buildSpec(
            params: ConfigParams,
            context: Context
        ): MatchConditions {
            val deviceInfo = DeviceInfo(context)
            val defaultRetryCount = deviceInfo.defaultRetryCount
            val retryCount =
                    if (maxRetryCount > 0) {
                        maxRetryCount
                    } else {
                        defaultRetryCount
                    }
            if (hyper.isNullOrEmpty()) {
                hyper = deviceInfo.hyper
            }
            val channel =
                    ChannelReader.read(context)
            // An explicit packageName wins; otherwise the package name from the context is used,
            // or "" if that is null.
            val appPkg = if (packageName.isNotEmpty()) packageName else AppInfoUtil.packageName(
                    context
            ) ?: ""
            val brand = params.brand
            // phoneOsVersion is trimmed and upper-cased in the default locale (" v12 " becomes
            // "V12"). productId is reduced modulo 10000 (123456 becomes 3456). An empty brand
            // falls back to Build.BRAND, and extInfo is copied into a new mutable map.
            return MatchConditions(
                    appPkg = appPkg,
                    phoneOsVersion = params.osVersion.trim().uppercase(Locale.getDefault()),
                    appVersionName = if (appVersionName.isNotEmpty()) appVersionName else deviceInfo.versionName,
                    maxRetryCount = retryCount,
                    odinId = params.odinId,
                    phoneRomVersion = params.romVersion,
                    phoneBrandModel = if (brand.isEmpty()) Build.BRAND else brand,
                    serialNo = deviceInfo.serialNo,
                    productId = params.productId % 10000,
                    extInfo = params.extInfo.toMutableMap(),
                    hyper = hyper,
                    ctsChannel = channel.ctsChannel,
                    customizedChannel = channel.customizedChannel
            )
        }

        /**
         * Same as buildSpec, except that appVersionName always comes from
         * deviceInfo.defaultVersionName and the Builder's appVersionName is ignored.
         */
        private fun buildDefaultSpec(
            params: ConfigParams,
            context: Context
        ): MatchConditions {
            val deviceInfo = DeviceInfo(context)
            val defaultRetryCount = deviceInfo.defaultRetryCount
            val retryCount =
                    if (maxRetryCount > 0) {
                        maxRetryCount
                    } else {
                        defaultRetryCount
                    }
            if (hyper.isNullOrEmpty()) {
                hyper = deviceInfo.hyper
            }
            val channel =
                    ChannelReader.read(context)
            val appPkg = if (packageName.isNotEmpty()) packageName else AppInfoUtil.packageName(
                    context
            ) ?: ""
            val brand = params.brand
            return MatchConditions(
                    appPkg = appPkg,
                    phoneOsVersion = params.osVersion.trim().uppercase(Locale.getDefault()),
                    appVersionName = deviceInfo.defaultVersionName,
                    maxRetryCount = retryCount,
                    odinId = params.odinId,
                    phoneRomVersion = params.romVersion,
                    phoneBrandModel = if (brand.isEmpty()) Build.BRAND else brand,
                    serialNo = deviceInfo.serialNo,
                    productId = params.productId % 10000,
                    extInfo = params.extInfo.toMutableMap(),
                    hyper = hyper,
                    ctsChannel = channel.ctsChannel,
                    customizedChannel = channel.customizedChannel
            )
        }

    }

    companion object {

        /**
         * Window of 90000 ms used by checkGatewayDue, shared by every controller in the process.
         */
        private var minGatewayCheckInterval = 90000

        /**
         * Process-wide cache of controllers by InstanceKey; entries are weak, so an unreferenced
         * controller can be collected and then rebuilt by the next build.
         */
        val instanceMapHolder: ConcurrentHashMap<InstanceKey, WeakReference<CloudConfigCtrl>> by lazy {
            ConcurrentHashMap<InstanceKey, WeakReference<CloudConfigCtrl>>()
        }
    }

    /**
     * Runs on the delay HandlerThread. For what == 1 it ends the CheckPolicy delay and then
     * requests the keys carried in msg.obj. If ConfigManager does not accept, updatePending is
     * cleared so that the next checkUpdateKeys can queue again; every message is reported as
     * handled.
     */
    class MessageCallback(
            private val configCtrl: CloudConfigCtrl
    ) : Handler.Callback {

        override fun handleMessage(msg: Message): Boolean {
            if (msg.what == 1) {
                configCtrl.getCheckPolicy().onDelayEnd()
                @Suppress("UNCHECKED_CAST")
                val requested = configCtrl.requestUpdateKeys(msg.obj as List<String>)
                if (!requested) {
                    configCtrl.updatePending.set(false)
                }
            }
            return true
        }
    }

}
