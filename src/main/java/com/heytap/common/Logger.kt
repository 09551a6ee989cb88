package com.heytap.common

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/** Log levels, from the most to the least verbose; a logger writes its level and those above it. */
enum class LogLevel {
    LEVEL_VERBOSE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR, LEVEL_NONE
}

/**
 * The library's logger: writes lines at or above its level to Android's log, or to the Builder that is
 * set, and hands each line to the log hooks that are added.
 */
class Logger @JvmOverloads constructor(var logLevel: LogLevel = LogLevel.LEVEL_ERROR, private val prefix: String = "") {

    /** Takes the lines in place of Android's log (setBuilder), or besides it (addLogHook). */
    interface Builder {
        fun print(level: LogLevel, tag: String, msg: String, t: Throwable?)
    }

    private var builder: Builder? = null
    private val hooks = CopyOnWriteArrayList<Builder>()

    fun setBuilder(builder: Builder) {
        this.builder = builder
    }

    fun addLogHook(hook: Builder) {
        hooks.add(hook)
    }

    @JvmOverloads
    fun v(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_VERBOSE, tag, msg, t)

    @JvmOverloads
    fun debug(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_DEBUG, tag, msg, t)

    /** The same as [debug]. */
    @JvmOverloads
    fun log(tag: String, msg: String, t: Throwable? = null) = debug(tag, msg, t)

    @JvmOverloads
    fun info(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_INFO, tag, msg, t)

    @JvmOverloads
    fun warn(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_WARNING, tag, msg, t)

    @JvmOverloads
    fun error(tag: String, msg: String, t: Throwable? = null) = print(LogLevel.LEVEL_ERROR, tag, msg, t)

    private fun print(level: LogLevel, tag: String, msg: String, t: Throwable?) {
        if (level < logLevel) return
        val fullTag = if (prefix.isEmpty()) tag else "$prefix.$tag"
        hooks.forEach { it.print(level, fullTag, msg, t) }
        val out = builder
        if (out != null) {
            out.print(level, fullTag, msg, t)
            return
        }
        when (level) {
            LogLevel.LEVEL_VERBOSE -> Log.v(fullTag, msg, t)
            LogLevel.LEVEL_DEBUG -> Log.d(fullTag, msg, t)
            LogLevel.LEVEL_INFO -> Log.i(fullTag, msg, t)
            LogLevel.LEVEL_WARNING -> Log.w(fullTag, msg, t)
            else -> Log.e(fullTag, msg, t)
        }
    }
}
