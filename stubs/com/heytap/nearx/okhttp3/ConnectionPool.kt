// Stands in for the OkHttp fork's ConnectionPool (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that
// can't be had), over stock OkHttp's pool, which keeps the connections of the client's calls.
package com.heytap.nearx.okhttp3

import com.heytap.nearx.okhttp3.internal.connection.RealConnection

class ConnectionPool {
    internal val delegate = okhttp3.ConnectionPool()

    /**
     * Takes [connection] out of the pool: it gets no new streams, and is closed and dropped once its
     * current streams end.
     */
    fun evict(connection: RealConnection?) {
        connection?.noNewStreams = true
    }

    fun connectionCount(): Int = delegate.connectionCount()
}
