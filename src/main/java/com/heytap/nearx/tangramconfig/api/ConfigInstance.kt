package com.heytap.nearx.tangramconfig.api

import android.content.Context
import com.heytap.nearx.tangramconfig.DataProviderFactory
import com.heytap.nearx.tangramconfig.bean.ConfigTrace

/**
 * Reads one stored config (by configId, at configPath) as rows of T. onConfigChanged points it at a
 * new version and tells its change listener.
 */
abstract class ConfigInstance<T>(val configId: String, configPath: String, version: Int) {

    @Volatile
    var configPath: String = configPath
        private set

    @Volatile
    var version: Int = version
        private set

    /** Set by the proxy side (ProxyManager's observer) to hear of changes. */
    @Volatile
    var changeListener: ((ConfigInstance<*>) -> Unit)? = null

    /** The stored rows whose columns equal the query's values (all rows for an empty query). */
    abstract fun query(query: Map<String, String>): List<T>

    open fun onConfigChanged(configId: String, configPath: String, version: Int) {
        this.configPath = configPath
        this.version = version
        changeListener?.invoke(this)
    }

    interface Factory<T> {
        fun create(context: Context, trace: ConfigTrace): ConfigInstance<T>
    }

    companion object {
        @JvmStatic
        fun defaultFactory(): Factory<*> = DataProviderFactory()
    }
}
