// Stands in for the OkHttp fork's StreamAllocation (com.heytap.nearx.okhttp3.internal.connection, an
// OkHttp 3.x fork that can't be had): the address one network exchange of a call goes to, and the
// connection it got.
package com.heytap.nearx.okhttp3.internal.connection

import com.heytap.nearx.okhttp3.Address

class StreamAllocation(@JvmField val address: Address?) {
    @Volatile
    private var connection: RealConnection? = null

    fun connection(): RealConnection? = connection

    fun acquire(connection: RealConnection) {
        this.connection = connection
    }

    /** The current connection takes no new streams. */
    fun noNewStreams() {
        connection?.noNewStreams = true
    }
}
