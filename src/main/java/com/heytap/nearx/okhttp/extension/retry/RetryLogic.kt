/*
 * Gives the number of retries for a host from a rule list that a cloud config subscription keeps
 * replacing; until a list arrives, every host gets 0.
 */
package com.heytap.nearx.okhttp.extension.retry

import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * 重试请求逻辑
 */
class RetryLogic {

    @Volatile
    private var hasInit: Boolean = false

    private var list: List<RetryEntity>? = null

    /**
     * The first entry whose retryUrl equals host exactly decides the result; an unparsable count
     * gives 1, for example "abc" gives 1 and "5" gives 2.
     */
    fun isRetry(host: String): Int {
        val res = list
        if (null != res) {
            for (entity in res) {
                if (entity.retryUrl == host) {
                    val count: Int = try {
                        entity.retryCount.toInt()
                    } catch (e: Exception) {
                        1
                    }
                    // negative counts mean no retry, larger ones are capped at 2
                    return if (count < 0) 0 else if (count > 2) 2 else count
                }
            }
        }
        return 0
    }

    /**
     * Only the first call subscribes; any later call, even with a different ctrl, does nothing.
     */
    fun setCloudConfigCtrl(cloudConfigCtrl: CloudConfigCtrl) {
        if (!hasInit) {
            synchronized(this) {
                if (hasInit) {
                    return
                }
                hasInit = true
            }
            cloudConfigCtrl.getServiceById(RetryUpdate::class.java).urlOb.subscribe {
                list = it
            }
        }
    }
}
