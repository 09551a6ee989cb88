// Stands in for the OkHttp fork's StreamResetException (com.heytap.nearx.okhttp3.internal.http2, an
// OkHttp 3.x fork that can't be had): the server reset an HTTP/2 stream.
package com.heytap.nearx.okhttp3.internal.http2

import java.io.IOException

class StreamResetException(message: String?) : IOException(message)
