package com.heytap.nearx.tangramconfig.bean

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The state of one config: where its current version is stored and of what type. Each state that
 * is set is passed on to the observers, with the config version.
 */
class ConfigTrace(val configId: String) {

    @Volatile
    var configType: Int = 0

    @Volatile
    var configVersion: Int = 0

    @Volatile
    var configPath: String = ""

    private val observers = CopyOnWriteArrayList<(Int) -> Unit>()

    @Volatile
    var state: Int = ConfigState.INIT
        set(value) {
            field = value
            observers.forEach { it(configVersion) }
        }

    fun registerObserver(observer: (Int) -> Unit) {
        observers.add(observer)
    }

    /** True until the config has been fetched from the config server. */
    fun needUpdate(): Boolean = !ConfigState.isFetched(state)

    override fun toString(): String =
        "ConfigTrace(configId=$configId, configType=$configType, configVersion=$configVersion, " +
            "configPath=$configPath, state=$state)"
}
