package com.heytap.nearx.tangramconfig.bean

/** A state notice to state handlers: [msgIndex] is its number (1 check started, 100 nothing to update). */
data class NotifyScheduler(val msgIndex: Int)
