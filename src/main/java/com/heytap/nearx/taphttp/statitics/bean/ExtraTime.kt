package com.heytap.nearx.taphttp.statitics.bean

/**
 * The DNS, connect and TLS times (ms) of a repeated phase within one connection attempt, 0 for a
 * phase not repeated; written out as "dns,connect,tls".
 */
class ExtraTime {
    private var dns = 0L
    private var connect = 0L
    private var tls = 0L

    fun setDns(time: Long) {
        dns = time
    }

    fun setConnect(time: Long) {
        connect = time
    }

    fun setTls(time: Long) {
        tls = time
    }

    fun reset() {
        dns = 0L
        connect = 0L
        tls = 0L
    }

    override fun toString(): String = "$dns,$connect,$tls"
}
