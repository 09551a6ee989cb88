package com.heytap.nearx.tangramconfig

import android.content.Context
import com.heytap.nearx.tangramconfig.api.ConfigInstance
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.bean.ConfigEntity
import com.heytap.nearx.tangramconfig.impl.LocalDataInstance
import com.heytap.nearx.tangramconfig.impl.NetDataInstance
import com.heytap.nearx.tangramconfig.impl.NewVersionDataInstance

/**
 * The default ConfigInstance.Factory: the instance class follows the trace's config type, 1 a
 * database (NetDataInstance), 2 a file (LocalDataInstance), 3 a directory (NewVersionDataInstance).
 * Any other type, such as 0 for a config not stored yet, is read as a database.
 */
class DataProviderFactory : ConfigInstance.Factory<ConfigEntity> {

    override fun create(context: Context, trace: ConfigTrace): ConfigInstance<ConfigEntity> {
        return when (trace.configType) {
            2 -> LocalDataInstance(trace.configId, trace.configPath, trace.configVersion)
            3 -> NewVersionDataInstance(trace.configId, trace.configPath, trace.configVersion)
            else -> NetDataInstance(trace.configId, trace.configPath, trace.configVersion)
        }
    }
}
