package com.heytap.nearx.tangramconfig.core

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.task.PreferenceStore
import kotlin.random.Random

/**
 * 离散策略: spreads a controller's update checks over a random delay within the interval (ms)
 * stored under the product's interval key. With no interval stored, or in a debug environment,
 * checks go out at once.
 */
class CheckPolicy(private val ctrl: CloudConfigCtrl) {

    @Volatile
    private var prefs: PreferenceStore? = null
    private var interval = 0
    private var isDebug = false
    private var lastCheckKey = ""

    fun init(isDebug: Boolean, intervalKey: String, lastCheckKey: String, countryCode: String) {
        val store = PreferenceStore(ctrl.getContext(), "TCG_CheckPolicy")
        this.isDebug = isDebug
        this.interval = store.getInt(intervalKey, 0)
        this.lastCheckKey = lastCheckKey
        prefs = store
    }

    fun isEnabled(): Boolean = !isDebug && interval > 0

    fun isReady(): Boolean = prefs != null

    fun delayTime(): Long = Random.nextLong(interval.toLong())

    /** A spread check is going out now: its time is stored under the last-check key. */
    fun onDelayEnd() {
        prefs?.putInt(lastCheckKey, (System.currentTimeMillis() / 1000).toInt())
    }
}
