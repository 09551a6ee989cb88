package com.heytap.nearx.okhttp.extension.util

import com.heytap.common.bean.RequestAttachInfo
import com.heytap.nearx.okhttp3.Request

/**
 * Per-request values kept on the request's RequestAttachInfo tag, which its follow-ups share.
 */
object RequestExtFunc {

    private fun Request.attachInfo(): RequestAttachInfo? = tag(RequestAttachInfo::class.java)

    /** The IP of the connection the request went over; null before one was acquired. */
    fun getTargetIp(request: Request): String? = request.attachInfo()?.targetIp

    fun setTargetIp(request: Request, ip: String) {
        request.attachInfo()?.targetIp = ip
    }

    fun getRetryTime(request: Request): Int = request.attachInfo()?.retryTime ?: 0

    fun setRetryTime(request: Request, retryTime: Int) {
        request.attachInfo()?.retryTime = retryTime
    }

    fun setRetryStatus(request: Request) {
        request.attachInfo()?.isRetry = true
    }

    fun Request.isEnableCustomizeHeader(): Boolean = attachInfo()?.enableCustomizeHeader ?: true
}
