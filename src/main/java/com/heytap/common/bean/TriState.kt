package com.heytap.common.bean

/** A per-request switch: TRUE or FALSE decide, NONE leaves it to the client. */
enum class TriState {
    NONE, TRUE, FALSE
}
