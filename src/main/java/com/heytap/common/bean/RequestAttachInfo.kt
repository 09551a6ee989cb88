package com.heytap.common.bean

/**
 * What a request carries for the library, as its RequestAttachInfo tag. The client adds one to every
 * request and a request's follow-ups share it, so the counters and slots below hold across retries.
 */
class RequestAttachInfo {
    var retryOnConnectionFailure = TriState.NONE
    var followRedirects = TriState.NONE
    var followSslRedirects = TriState.NONE

    /** Server-directed 389 retries made. */
    val serverRetryCounter = Counter()

    /** 399 route changes made. */
    val ipRetryCounter = Counter()

    /** The code of the response this request follows up, set by the client (399 for a TAP-RETRY-IP retry). */
    var retryCode: Int? = null

    // The slots behind RequestExtFunc.
    var retryTime = 0
    var isRetry = false
    var targetIp: String? = null
    var enableCustomizeHeader = true

    class Counter {
        @Volatile
        var count = 0
    }
}
