// Stands in for the OkHttp fork's QuicTimeoutRetryException (com.heytap.nearx.okhttp3.internal.http3, an
// OkHttp 3.x fork that can't be had): a QUIC exchange timed out and may go again over TCP. This stand-in
// has no QUIC stack, so nothing throws it.
package com.heytap.nearx.okhttp3.internal.http3

import java.io.IOException

class QuicTimeoutRetryException(message: String?) : IOException(message)
