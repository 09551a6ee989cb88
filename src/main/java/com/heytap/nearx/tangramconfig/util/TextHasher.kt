package com.heytap.nearx.tangramconfig.util

import java.security.MessageDigest

/**
 * MD5 of the UTF-8 text as 32 lowercase hex digits. It names directories, databases and preference
 * files, so it must never change.
 */
fun String.hashText(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
