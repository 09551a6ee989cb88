package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.api.ConfigInstance
import com.heytap.nearx.tangramconfig.bean.ConfigEntity
import java.io.File

/**
 * A file config (type 2): one entity whose data1 is the stored file's path, none while no file is
 * stored.
 */
class LocalDataInstance(
    configId: String,
    configPath: String,
    version: Int
) : ConfigInstance<ConfigEntity>(configId, configPath, version) {

    override fun query(query: Map<String, String>): List<ConfigEntity> = pathEntity(configPath)
}

internal fun pathEntity(path: String): List<ConfigEntity> =
    if (path.isNotEmpty() && File(path).exists()) listOf(ConfigEntity().apply { data1 = path }) else emptyList()
