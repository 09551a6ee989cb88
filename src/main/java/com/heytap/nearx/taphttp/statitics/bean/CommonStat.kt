/*
 * A mutable record of one call's common figures, filled by the statistics helper and read when it
 * reports. startTime is fixed when the stat is made, so the total time counts from then. Other
 * fields stay empty, 0 or false until set. The protocol list and the error list are handed out
 * live, and callers add to them directly.
 */
package com.heytap.nearx.taphttp.statitics.bean

/**
 * What every call reports: where it went, over which protocols (one entry per acquired connection),
 * how it ended and the errors on the way.
 */
class CommonStat(private val host: String, private val path: String, private var networkType: String) {
    private val startTime = System.currentTimeMillis()
    /**
     * The current protocol; it also decides whether an error goes to this record or to the QUIC
     * one.
     */
    private var protocol = ""
    private val protocols = ArrayList<String>()
    private var targetIp = ""
    private var routeType = ""
    /**
     * 0 means that no response headers were recorded.
     */
    private var code = 0
    private var success = false
    private var totalTime = 0L
    private val errorMessages = ArrayList<String>()

    fun getHost() = host
    fun getPath() = path
    fun getNetworkType() = networkType
    fun setNetworkType(networkType: String) {
        this.networkType = networkType
    }
    fun getStartTime() = startTime

    fun getProtocol() = protocol
    fun setProtocol(protocol: String) {
        this.protocol = protocol
    }

    /**
     * The list itself, not a copy: each acquired connection appends its protocol here.
     */
    fun getProtocols(): MutableList<String> = protocols

    fun getTargetIp() = targetIp
    fun setTargetIp(ip: String) {
        targetIp = ip
    }

    fun getRouteType() = routeType
    fun setRouteType(routeType: String) {
        this.routeType = routeType
    }

    fun getCode() = code
    fun setCode(code: Int) {
        this.code = code
    }

    fun isSuccess() = success
    fun setSuccess(success: Boolean) {
        this.success = success
    }

    fun getTotalTime() = totalTime
    fun setTotalTime(time: Long) {
        totalTime = time
    }

    fun getErrorMessages(): MutableList<String> = errorMessages
}
