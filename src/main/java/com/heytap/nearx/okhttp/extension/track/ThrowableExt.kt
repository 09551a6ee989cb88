package com.heytap.nearx.okhttp.extension.track

/** The class and message of this throwable and of each cause, for log lines. */
fun Throwable.detail(): String =
    generateSequence(this) { it.cause }.joinToString(" <- ") { "${it.javaClass.name}: ${it.message}" }
