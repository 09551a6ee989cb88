package com.heytap.weaknetdetect

import com.heytap.weaknetdetect.httpCall.HttpCall

/**
 * Stand-in for the maker's weak-network detection library (com.heytap.weaknetdetect): the switch the
 * app turns on with [init], and the track that receives the verdicts of HttpCall's scoring.
 */
object WeakNetDetectHelper {
    @Volatile
    private var isInit = false

    @Volatile
    internal var track: WeakNetDetectTrack? = null
        private set

    /** Starts detection afresh: calls scored before are dropped. */
    @JvmStatic
    fun init() {
        HttpCall.reset()
        isInit = true
    }

    @JvmStatic
    fun getIsInit(): Boolean = isInit

    @JvmStatic
    fun setInfoReport(track: WeakNetDetectTrack) {
        this.track = track
    }
}
