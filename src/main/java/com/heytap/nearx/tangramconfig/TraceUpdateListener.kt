/*
 * Links a ConfigTrace to one ConfigInstance: getInstance registers it as a trace observer. It
 * ignores the passed version and, when the trace state is fetched or cached, forwards the trace's
 * id, path and version to the instance.
 */
package com.heytap.nearx.tangramconfig

import com.heytap.nearx.tangramconfig.api.ConfigInstance
import com.heytap.nearx.tangramconfig.bean.ConfigState
import com.heytap.nearx.tangramconfig.bean.ConfigTrace

internal class TraceUpdateListener(
        private val configTrace: ConfigTrace,
        private val instance: ConfigInstance<*>
) : Function1<Int, Unit> {

    override fun invoke(version: Int) {
        if (ConfigState.isFetched(configTrace.state) || ConfigState.isCached(configTrace.state)) {
            instance.onConfigChanged(
                    configTrace.configId,
                    configTrace.configPath,
                    configTrace.configVersion
            )
        }
    }
}
