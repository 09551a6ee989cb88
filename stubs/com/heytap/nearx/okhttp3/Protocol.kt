// Stands in for the OkHttp fork's Protocol (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't be
// had). HTTP_3 is the fork's QUIC protocol: this stand-in has no QUIC stack, so it is never negotiated.
package com.heytap.nearx.okhttp3

enum class Protocol {
    HTTP_1_0, HTTP_1_1, HTTP_2, HTTP_3;

    internal companion object {
        fun of(protocol: okhttp3.Protocol): Protocol = when (protocol) {
            okhttp3.Protocol.HTTP_1_0 -> HTTP_1_0
            okhttp3.Protocol.HTTP_1_1 -> HTTP_1_1
            okhttp3.Protocol.QUIC -> HTTP_3
            else -> HTTP_2
        }
    }
}
