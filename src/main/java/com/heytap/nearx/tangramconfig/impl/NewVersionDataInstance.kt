package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.api.ConfigInstance
import com.heytap.nearx.tangramconfig.bean.ConfigEntity

/**
 * A directory config (type 3): one entity whose data1 is the stored directory's path, none while
 * nothing is stored.
 */
class NewVersionDataInstance(
    configId: String,
    configPath: String,
    version: Int
) : ConfigInstance<ConfigEntity>(configId, configPath, version) {

    override fun query(query: Map<String, String>): List<ConfigEntity> = pathEntity(configPath)
}
