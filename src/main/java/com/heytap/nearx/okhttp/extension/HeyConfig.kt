package com.heytap.nearx.okhttp.extension

import android.content.Context
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.common.iinterface.NetDetectListener
import com.heytap.common.iinterface.UnexpectedCallback
import com.heytap.httpdns.ExtDnsConfig
import com.heytap.httpdns.HttpDnsConfig
import com.heytap.httpdns.c.DnsTimeConfig
import com.heytap.httpdns.env.ApiEnv
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import java.util.concurrent.ExecutorService

/**
 * What HeyCenterHelper.build makes a centre from. A blank cloudProductId leaves out the cloud
 * config and the components it feeds.
 */
data class HeyConfig(
    val context: Context?,
    val cloudProductId: String = "",
    val cloudRegion: String = "",
    val apiEnv: ApiEnv = ApiEnv.RELEASE,
    val channelId: String = "",
    val builderNum: String = "",
    val logLevel: LogLevel = LogLevel.LEVEL_ERROR,
    val logHook: Logger.Builder? = null,
    val dnsTimeConfig: DnsTimeConfig? = null,
    val appId: String = "",
    val heyTapId: String? = null,
    val allUseGlsbKey: Boolean = false,
    val statConfig: HttpStatConfig = HttpStatConfig(),
    val threadPool: ExecutorService? = null,
    val iPv6Config: IPv6Config = IPv6Config(),
    val appTraceConfig: AppTraceConfig = AppTraceConfig(),
    val httpDnsConfig: HttpDnsConfig = HttpDnsConfig(),
    val extDnsConf: ExtDnsConfig = ExtDnsConfig(),
    val enableNetDetect: Boolean = false,
    val enableCollector: Boolean = false,
    val detectListener: NetDetectListener? = null,
    val defUserAgent: String? = null,
    val unexpectedCallback: UnexpectedCallback? = null
)
