/*
 * Builds a HeyCenter for an OkHttpClient.Builder from a HeyConfig by registering URL parsing, HTTP
 * transport, device, identity, statistics, DNS, IP switching and trace components. The steps that
 * need only local state run on the calling thread; the cloud config controller and everything it
 * feeds are set up later in one task on the thread pool. getCloudConfigBuilder reads the
 * HttpClient service that build registers first, so that registration must come before the pool
 * task runs. getCloudConfig also adds request and response header handlers that carry the config
 * version between client and server. Components tied to cloudProductId come from per-product
 * caches, so repeated builds for the same product get the same logic objects.
 */
package com.heytap.nearx.okhttp.extension

import android.content.Context
import android.content.SharedPreferences

import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.helper.ContextHelper
import com.heytap.common.device.DeviceInfo
import com.heytap.common.iinterface.DnsService
import com.heytap.common.iinterface.IdentityService
import com.heytap.common.iinterface.NetDetectListener
import com.heytap.common.iinterface.RequestHeaderHandler
import com.heytap.common.iinterface.ResponseHeaderHandler
import com.heytap.common.iinterface.UnexpectedCallback
import com.heytap.common.iinterface.UnexpectedCallbacks
import com.heytap.common.iinterface.UrlParser
import com.heytap.common.iinterface.UserAgent
import com.heytap.common.provider.CommonConfig
import com.heytap.common.provider.DeviceInfoProvider
import com.heytap.common.provider.IdentityProvider
import com.heytap.common.util.DebugHelper
import com.heytap.common.util.encode
import com.heytap.httpdns.HttpDnsDatabase
import com.heytap.httpdns.HttpDnsManager
import com.heytap.httpdns.env.ApiEnv
import com.heytap.httpdns.env.EnvUtil
import com.heytap.httpdns.env.HttpDnsRequestEnv
import com.heytap.ipswitcher.IpSwitcher
import com.heytap.ipswitcher.config.IpSwitcherConfig
import com.heytap.nearx.http.detector.NetworkDetectorManager
import com.heytap.nearx.okhttp.TraceSettingCache
import com.heytap.nearx.okhttp.extension.connection.ConnectionConfigLogic
import com.heytap.nearx.okhttp.extension.connection.ConnectionLogicCache
import com.heytap.nearx.okhttp.extension.connection.IConnectionUpdate
import com.heytap.nearx.okhttp.extension.gslbconfig.GslbLogicCache
import com.heytap.nearx.okhttp.extension.gslbconfig.GslbUpdate
import com.heytap.nearx.okhttp.extension.hubble.cloudconfig.HubbleConfigLogic
import com.heytap.nearx.okhttp.extension.hubble.cloudconfig.HubbleLogicCache
import com.heytap.nearx.okhttp.extension.quicconfig.IQuicConfigUpdate
import com.heytap.nearx.okhttp.extension.quicconfig.QuicConfigLogic
import com.heytap.nearx.okhttp.extension.quicconfig.QuicConfigLogicCache
import com.heytap.nearx.okhttp.extension.request.OKHttpRequestHandler
import com.heytap.nearx.okhttp.extension.retry.RetryLogic
import com.heytap.nearx.okhttp.extension.retry.RetryLogicCache
import com.heytap.nearx.okhttp.extension.retry.RetryUpdate
import com.heytap.nearx.okhttp.extension.timeouts.ITimeoutsUpdate
import com.heytap.nearx.okhttp.extension.timeouts.TimeoutsLogic
import com.heytap.nearx.okhttp.extension.timeouts.TimeoutsLogicCache
import com.heytap.nearx.okhttp.extension.tlsreuse.TlsConfigCache
import com.heytap.nearx.okhttp.extension.tlsreuse.TlsConfigLogic
import com.heytap.nearx.okhttp.extension.tlsreuse.TlsConfigService
import com.heytap.nearx.okhttp.extension.util.HttpDetector
import com.heytap.nearx.okhttp.extension.util.HttpUrlParse
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetConfigAppBackRunningService
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetConfigAppRunningService
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetLogic
import com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig.WeakNetLogicCache
import com.heytap.nearx.okhttp.trace.AppTraceInterceptor
import com.heytap.nearx.okhttp.trace.SettingUpdate
import com.heytap.nearx.okhttp.trace.TraceSettingStore
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.internal.Version
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.ConfigEnvironment
import com.heytap.nearx.tangramconfig.DataProviderFactory
import com.heytap.nearx.tangramconfig.api.ConfigParser
import com.heytap.nearx.tangramconfig.api.ExceptionHandler
import com.heytap.nearx.tangramconfig.api.StatisticHandler
import com.heytap.nearx.tangramconfig.model.ConfigParams
import com.heytap.nearx.tangramconfig.net.HttpClient
import com.heytap.nearx.tangramconfig.network.CloudRequest
import com.heytap.nearx.tangramconfig.network.CloudResponse
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.TrackException
import com.heytap.trace.AppTraceWrapper

import java.io.IOException

/**
 * Stateless singleton. Only build is public, and every call creates a new HeyCenter.
 */
object HeyCenterHelper {
    /**
     * Cloud config keys that the ConfigParser in getCloudConfig returns for the matching service
     * classes. The timeouts, connections and QUIC keys are written inline there.
     */
    private const val HUBBLE_CONFIG = "HubbleConfig"

    private const val GSLB = "GSLB"

    private const val RETRY_URL = "RetryUrl"

    private const val WEAK_NET_DETECT_APP_RUNNING = "WeakNetDetect_AppRunningDetect"

    private const val WEAK_NET_DETECT_APP_BACK_RUNNING = "WeakNetDetect_AppBackRunningDetect"

    private const val TLS_REUSE_CONFIG = "TlsReuseConfig"

    /**
     * Builds a CloudConfigCtrl.Builder for the product. Transport, statistics and unexpected
     * exceptions are all routed back through HeyCenter services and components rather than handled
     * here.
     */
    private fun getCloudConfigBuilder(
        cloudProductId: String,
        cloudRegion: String,
        apiEnv: ApiEnv,
        channelId: String,
        buildNum: String,
        logLevel: LogLevel,
        heyCenter: HeyCenter,
        statConfig: HttpStatConfig
    ): CloudConfigCtrl.Builder {

        // This runs after build has added OKHttpRequestHandler as the HttpClient service,
        // which this cast depends on.
        val httpService: HttpClient = HeyCenter.getService(HttpClient::class.java) as HttpClient

        // Each cloud request is passed on to the HttpClient service registered in build, so cloud
        // config traffic uses the same OkHttp-based handler. IOException from that handler reaches
        // the caller unchanged.
        val cloudClient = object : HttpClient {
            @Throws(IOException::class)
            override fun sendRequest(request: CloudRequest): CloudResponse {
                return httpService.sendRequest(request)
            }
        }

        return CloudConfigCtrl.Builder()
            .setProductId(cloudProductId)
            .setHttpClient(cloudClient)
            .setDataProviderFactory(DataProviderFactory())
            .setEnv(
                if (EnvUtil.isTest(apiEnv)) {
                    // EnvUtil.isTest on the API env chooses TEST; any other env maps to RELEASE.
                    ConfigEnvironment.TEST
                } else {
                    ConfigEnvironment.RELEASE
                }
            )
            .setLogLevel(logLevel)
            .setParams(ConfigParams(extInfo = mapOf("channelId" to channelId, "buildNum" to buildNum, "region" to cloudRegion)))
            .setStatisticHandler(object : StatisticHandler {
                // Events are forwarded only when the stat config has a statistic caller. When it
                // has none, each event is silently dropped.
                override fun recordCustomEvent(
                    context: Context,
                    code: Int,
                    categoryId: String,
                    eventId: String,
                    map: Map<String, String>
                ) {
                    statConfig.getStatisticCaller()?.recordCustomEvent(
                        context,
                        code,
                        categoryId,
                        eventId,
                        map
                    )
                }

            }, statConfig.getSampleRatio())
            .setExceptionHandler(object : ExceptionHandler {
                // Reaches the UnexpectedCallback component through the HeyCenter instance. If none
                // is registered, the exception is dropped.
                override fun onUnexpectedException(msg: String, throwable: Throwable) {
                    heyCenter.getComponent(UnexpectedCallback::class.java)?.onException(msg, throwable)
                }
            })
    }

    /**
     * Returns null when cloudProductId is blank; whitespace-only counts as blank. Otherwise it
     * builds the controller and attaches header handlers to heyCenter, so callers must treat null
     * as "no cloud config" and skip the dependent setup.
     */
    private fun getCloudConfig(heyCenter: HeyCenter, config: HeyConfig): CloudConfigCtrl? {
        val iPv6Config = config.iPv6Config
        val traceConfig = config.appTraceConfig
        val statConfig = config.statConfig
        var mCloudConfigCtrl: CloudConfigCtrl? = null
        val context = heyCenter.context
        val cloudProductId = config.cloudProductId
        if (cloudProductId.isNotBlank()) {
            val builder = getCloudConfigBuilder(
                cloudProductId,
                config.cloudRegion,
                config.apiEnv,
                config.channelId,
                config.builderNum,
                config.logLevel,
                heyCenter,
                statConfig
            )
            // The varargs list after the parser declares which service classes the controller
            // handles. Each one needs a branch in the when, otherwise it falls to the empty-key
            // else. The Int is -1 for every class.
            builder.setEnvSpec(object : ConfigParser {
                override fun configInfo(service: Class<*>): Pair<String, Int> {
                    return when (service) {
                        IpSwitcherConfig::class.java -> {
                            Pair(iPv6Config.getIpv6ConfigCode(), -1)
                        }
                        SettingUpdate::class.java -> {
                            Pair(traceConfig.cloudKey(), -1)
                        }
                        RetryUpdate::class.java -> {
                            Pair(RETRY_URL, -1)
                        }
                        GslbUpdate::class.java -> {
                            Pair(GSLB, -1)
                        }
                        ITimeoutsUpdate::class.java -> {
                            Pair("CallTimeoutsConfig", -1)
                        }
                        IConnectionUpdate::class.java -> {
                            Pair("ConnectionsConfig", -1)
                        }
                        IQuicConfigUpdate::class.java -> {
                            Pair("QuicConfig", -1)
                        }
                        com.heytap.nearx.okhttp.extension.hubble.cloudconfig.HubbleConfigService::class.java -> {
                            Pair(HUBBLE_CONFIG, -1)
                        }
                        WeakNetConfigAppRunningService::class.java -> {
                            Pair(WEAK_NET_DETECT_APP_RUNNING, -1)
                        }
                        WeakNetConfigAppBackRunningService::class.java -> {
                            Pair(WEAK_NET_DETECT_APP_BACK_RUNNING, -1)
                        }
                        TlsConfigService::class.java -> {
                            Pair(TLS_REUSE_CONFIG, -1)
                        }
                        else -> {
                            // Any class not listed above gets an empty config key.
                            Pair("", -1)
                        }
                    }

                }

            }, IpSwitcherConfig::class.java,
                SettingUpdate::class.java,
                RetryUpdate::class.java,
                GslbUpdate::class.java,
                ITimeoutsUpdate::class.java,
                IConnectionUpdate::class.java,
                IQuicConfigUpdate::class.java,
                com.heytap.nearx.okhttp.extension.hubble.cloudconfig.HubbleConfigService::class.java,
                WeakNetConfigAppRunningService::class.java,
                WeakNetConfigAppBackRunningService::class.java,
                TlsConfigService::class.java
            )
            mCloudConfigCtrl = builder.build(context)
        }
        if (mCloudConfigCtrl != null) {
            val cloudConfig = mCloudConfigCtrl
            // When a response carries TAP-APP-CONF-VER for this product, the controller is told a
            // newer version may exist.
            heyCenter.addResponseHeaderInterceptors(object : ResponseHeaderHandler {
                override fun handleRspHeader(url: String, headerGet: (String) -> String?) {
                    // header format is "<productId>:<version>"
                    headerGet("TAP-APP-CONF-VER")?.let {
                        // Examples: "prod:12" gives name "prod" and version 12. "prod:3:x" ignores
                        // the third part. "prod" alone has one part and is ignored. "prod:abc"
                        // passes a null version into encode.
                        val confList = it.split(":")
                        if (confList.size >= 2) {
                            val confName = confList.first().toString()
                            val confVer = confList[1].toIntOrNull().encode()
                            // Headers naming another product are ignored, so only this controller
                            // is notified.
                            if (confName == cloudProductId) {
                                cloudConfig.notifyUpdate(confVer)
                            }
                        }
                    }
                }
            })
            // Runs for each request and sends the controller's current product and version as
            // "first:second", plus the OkHttp user agent under GSLB-OKHTTP.
            heyCenter.addRequestHeaderHandle(object : RequestHeaderHandler {
                override fun addRequestHeader(url: String): Map<String, String> {
                    val pair = cloudConfig.productVersion()
                    return mapOf(
                        "TAP-APP-CONF-VER" to "${pair.first}:${pair.second}".encode(),
                        "GSLB-OKHTTP" to Version.userAgent()
                    )
                }
            })
        }
        return mCloudConfigCtrl
    }

    /**
     * Returns null when config is null or SharedPreferences cannot be opened, and throws when no
     * context is set. It returns before the pool task finishes, so components that need cloud
     * config may not be registered yet when the caller first uses the HeyCenter.
     */
    fun build(builder: OkHttpClient.Builder, config: HeyConfig?): HeyCenter? {
        if (null == config) {
            return null
        }
        if (null == config.context) {
            throw IllegalArgumentException("ensure you have set correct application Context !!")
        }

        val logger = Logger(config.logLevel)

        // An optional log hook is attached before the logger is given to HeyCenter, so init
        // messages also reach the hook.
        val hook = config.logHook
        if (null != hook) {
            logger.addLogHook(hook)
        }
        val heyCenter = HeyCenter(config.context!!, logger)

        logger.info("NetCenter init", "config is $config")
        // addService is called on HeyCenter itself, not on this instance. The HttpClient
        // registered next is the one getCloudConfigBuilder later fetches and casts.
        HeyCenter.addService(UrlParser::class.java, HttpUrlParse())
        HeyCenter.addService(
            HttpClient::class.java, OKHttpRequestHandler(
                config.dnsTimeConfig
            )
        )
        var sp: SharedPreferences
        val commonConfig: CommonConfig =
            CommonConfig(config.context!!, logger, config.appId)

        // If opening the preferences fails, build returns null. The services already added above
        // stay registered.
        try {
            sp = config.context!!.getSharedPreferences(
                commonConfig.spName(),
                Context.MODE_PRIVATE
            )
        } catch (e: Throwable) {
            logger.error("NetCenter init", e.message.encode())
            return null
        }

        HeyCenter.addService(
            DeviceInfo::class.java,
            DeviceInfoProvider(config.context!!, logger)
        )

        // The same IdentityProvider is given to HttpStatHelper below, so statistics share one
        // identity source.
        val idProvider = IdentityProvider(
            config.context!!,
            logger,
            config.heyTapId.encode(),
            config.allUseGlsbKey,
            sp
        )
        heyCenter.regComponent(IdentityService::class.java, idProvider)

        // create or update http dns database
        val dbSuffix = if (config.appId.isEmpty()) config.appId else "_${config.appId}"
        val dnsDataBase =
            HttpDnsDatabase.createOrUpdate(
                config.context!!,
                heyCenter.logger,
                commonConfig.dbName(),
                dbSuffix
            )

        // HttpStatHelper is registered only when statistics are enabled.
        if (config.statConfig.getEnable()) {
            heyCenter.regComponent(
                HttpStatHelper::class.java,
                HttpStatHelper(
                    heyCenter,
                    config.statConfig,
                    sp,
                    idProvider
                )
            )
        }

        // The caller's pool is preferred; HeyCenter.IOExcPool is the fallback. The DNS start and
        // all cloud config work run on it.
        val threadPool = config.threadPool ?: HeyCenter.IOExcPool

        // The switcher is always created, but it registers interceptors only when the IPv6
        // switcher is enabled. It is initialized later in the pool task, and only if cloud config
        // exists.
        val ipSwitcher = IpSwitcher.create().apply {
            if (config.iPv6Config.getUseIpv6Switcher()) {
                this.registerInterceptors(heyCenter)
            }
        }
        // Any AppTraceInterceptor already on the builder is removed first, so building twice with
        // one builder leaves a single trace interceptor. Removal goes through the iterator, which
        // allows removing entries while iterating.
        val appTraceWrapper = if (config.appTraceConfig.isEnabled()) {
            // TraceSettingCache is keyed by cloudProductId. The pool task later gives this same
            // store its cloud config controller.
            val storeConfig: TraceSettingStore =
                TraceSettingCache.get(config.cloudProductId, logger)
            val mAppTraceWrapper = AppTraceWrapper(storeConfig)
            val iterator = builder.interceptors().iterator()
            while (iterator.hasNext()) {
                val interceptor = iterator.next()
                if (interceptor is AppTraceInterceptor) {
                    iterator.remove()
                }
            }
            builder.addInterceptor(AppTraceInterceptor(logger, mAppTraceWrapper))
            mAppTraceWrapper
        } else {
            null
        }
        val httpDnsConfig = config.httpDnsConfig
        // A manager is created when either HTTP DNS or external DNS is enabled. It is registered
        // as DnsService at once, while ContextHelper.init runs on the pool.
        if (httpDnsConfig.isEnabled() || config.extDnsConf.isEnabled()) {
            val httpDnsManager = HttpDnsManager(
                heyCenter, HttpDnsRequestEnv(config.apiEnv, httpDnsConfig.getAppKey()),
                httpDnsConfig, config.extDnsConf, dnsDataBase, sp, appTraceWrapper, threadPool
            )
            threadPool.execute(Runnable {
                if (DebugHelper.isDebug()) {
                    httpDnsManager.start()
                }
                ContextHelper.init(config.context!!, logger)
            })
            heyCenter.regComponent(DnsService::class.java, httpDnsManager)
        }

        // Runs once on the pool. Every block below reads the cloudConfig from getCloudConfig, so
        // none of them can run before it.
        threadPool.execute {
            Thread.currentThread().name = "HeyCenterHelper"
            val cloudConfig = getCloudConfig(heyCenter, config)

            // cloudConfig is non-null only when cloudProductId is not blank. The switcher and
            // trace setup both need it, so without it they are skipped.
            if (config.iPv6Config.getUseIpv6Switcher() && cloudConfig != null) {
                ipSwitcher.initialize(cloudConfig, heyCenter, config.cloudProductId)
            }
            if (config.appTraceConfig.isEnabled() && cloudConfig != null) {
                TraceSettingCache.get(config.cloudProductId, logger)
                    .setCloudConfigCtrl(cloudConfig)
            }
            // network
            if (config.enableNetDetect) {
                // With a blank cloudProductId, cloudConfig is null and the !! throws. The catch
                // below then swallows it, so no detector or listener is registered.
                try {
                    val networkDetector = HttpDetector.create(
                        config.context!!, config.cloudProductId, cloudConfig!!
                    )
                    heyCenter.regComponent(NetworkDetectorManager::class.java, networkDetector)
                    config.detectListener?.let {
                        heyCenter.regComponent(NetDetectListener::class.java, it)
                    }
                } catch (e: Throwable) {
                    // network detection is optional, failures are ignored
                }

            }

            // Connection, timeouts, QUIC and TLS logic are shared services on HeyCenter. Each one
            // is taken from its per-product cache and registered before the controller is handed
            // to it.
            if (config.cloudProductId.isNotBlank() && cloudConfig != null) {
                val logic = ConnectionLogicCache.get(config.cloudProductId)
                HeyCenter.addService(ConnectionConfigLogic::class.java, logic)
                logic.setCloudConfigCtrl(cloudConfig, config, logger)
            }

            if (config.cloudProductId.isNotBlank() && cloudConfig != null) {
                val logic = TimeoutsLogicCache.get(config.cloudProductId)
                HeyCenter.addService(TimeoutsLogic::class.java, logic)
                logic.setCloudConfigCtrl(cloudConfig, config, logger)
            }

            if (config.cloudProductId.isNotBlank() && cloudConfig != null) {
                val logic = QuicConfigLogicCache.get(config.cloudProductId)
                HeyCenter.addService(QuicConfigLogic::class.java, logic)
                logic.setCloudConfigCtrl(cloudConfig, config.context, logger)
            }

            // GSLB and retry check only the product id and use !!, relying on getCloudConfig
            // returning a controller whenever cloudProductId is not blank.
            if (config.cloudProductId.isNotBlank()) {
                val logic = GslbLogicCache.get(config.cloudProductId)
                logic.setCloudConfigCtrl(cloudConfig!!, heyCenter)
            }

            if (config.cloudProductId.isNotBlank()) {

                val logic = RetryLogicCache.get(config.cloudProductId)
                // RetryLogic, Hubble and weak-network logic are components on this instance,
                // unlike the HeyCenter-level services around them.
                heyCenter.regComponent(RetryLogic::class.java, logic)
                logic.setCloudConfigCtrl(cloudConfig!!)
            }

            if (config.cloudProductId.isNotBlank() && cloudConfig != null) {
                val hubbleConfig = HubbleLogicCache.get(config.cloudProductId)
                heyCenter.regComponent(HubbleConfigLogic::class.java, hubbleConfig)
                hubbleConfig.setCloudConfigCtrl(cloudConfig, heyCenter)
            }

            if (config.cloudProductId.isNotBlank() && cloudConfig != null) {
                val weakLogic = WeakNetLogicCache.get(config.cloudProductId)
                heyCenter.regComponent(WeakNetLogic::class.java, weakLogic)
                weakLogic.setCloudConfigCtrl(cloudConfig, heyCenter)
            }
            if (config.cloudProductId.isNotBlank() && cloudConfig != null) {
                val logic = TlsConfigCache.get(config.cloudProductId)
                HeyCenter.addService(TlsConfigLogic::class.java, logic)
                logic.setCloudConfigCtrl(cloudConfig, config.context, logger)
            }

            // Exception tracking starts only when enableCollector is set, using
            // HttpStatHelper.APP_CODE.
            if (config.enableCollector) {
                TrackException.initExceptionProcess(
                    config.context!!,
                    HttpStatHelper.APP_CODE
                )
            }
        }

        heyCenter.also {
            // A null or empty defUserAgent falls back to the OkHttp Version.userAgent() string.
            val agent = if (config.defUserAgent.isNullOrEmpty()) {
                Version.userAgent()
            } else {
                config.defUserAgent!!
            }
            UserAgent.setUserAgent(it, agent)
            // The unexpected callback is set only when the config supplies one. Until then, the
            // cloud config exception handler has nothing to forward to.
            val callback = config.unexpectedCallback
            if (null != callback) {
                UnexpectedCallbacks.setUnexpectedCallback(it, callback)
            }
        }
        return heyCenter
    }
}
