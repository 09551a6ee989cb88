package com.heytap.nearx.tangramconfig.bean

/** What goes with a state notice: a message, a code and three further numbers. */
data class SenderResult(val msg: String, val code: Int, val arg1: Int, val arg2: Int, val arg3: Int)
