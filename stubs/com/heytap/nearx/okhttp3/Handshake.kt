// Stands in for the OkHttp fork's Handshake (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't be
// had): the TLS handshake of a connection. Its callers only pass it along.
package com.heytap.nearx.okhttp3

class Handshake
