package com.heytap.nearx.taphttp.statitics

/**
 * The app's statistics settings: whether the network library records statistics at all, the share
 * of calls (percent, 0 to 100) that are reported, and the app's callback that receives the events.
 */
class HttpStatConfig @JvmOverloads constructor(
    private val enable: Boolean = false,
    private val sampleRatio: Int = 100,
    private val statisticCaller: StatisticCallback? = null
) {
    fun getEnable(): Boolean = enable

    fun getSampleRatio(): Int = sampleRatio

    fun getStatisticCaller(): StatisticCallback? = statisticCaller
}
