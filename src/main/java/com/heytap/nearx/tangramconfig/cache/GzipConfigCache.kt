/*
 * Gunzips a downloaded archive into the stored path for its id, version and type, then opens it
 * read-only with SQLite to confirm that it is a database. execute runs decompressToFile and
 * verifyDatabase, and returns the verified status paired with the target path. The path is
 * returned even when the status is false. load calls execute directly, while loadResult goes
 * through a ConfigTask built on this object. The compressing flag is claimed before unpacking and
 * cleared only after SQLite opens the file.
 */
package com.heytap.nearx.tangramconfig.cache

import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.tangramconfig.core.ConfigSource
import com.heytap.nearx.tangramconfig.listener.ConfigListener
import com.heytap.nearx.tangramconfig.task.ConfigFileManager
import okio.buffer
import okio.gzip
import okio.sink
import okio.source
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 数据库缓存任务
 */
internal class GzipConfigCache(
    private val dirConfig: ConfigFileManager,
    private val data: ConfigResult,
    private val listener: ConfigListener<*>?
) : ConfigSource {
    /**压缩标记*/
    private val compressing = AtomicBoolean(false)
    /**
     * Throws if data.entry is null; execute calls getFilePath on every run, even for a failed
     * result.
     */
    private val configInfo by lazy { data.entry!! }
    private val task by lazy { object : ConfigTask<ConfigResult, Pair<Boolean, String>>(this) {} }


    /**加载并解压数据库文件*/
    private fun decompressToFile(data: ConfigResult): File? {
        // A failed result unpacks nothing, and execute reports false with the target path.
        if (!data.success) return null
        listener?.report(2)
        //获取取数据库路径
        val compressing = compressing.compareAndSet(false, true)
        val file = File(getFilePath())
        // A false compareAndSet means another call holds the flag; if the database already exists,
        // the archive is dropped and the existing file is reused.
        if (!compressing && file.exists()) {
            File(data.path).apply { if (exists()) delete() }
            return file
        }
        // Missing parent folders are created so that the sink can open the target.
        val dir = file.parentFile
        if (dir != null && !dir.exists()) {
            //创建文件夹
            dir.mkdirs()
        }
        //解压
        return try {
            val sink = file.sink().buffer()
            val source = File(data.path!!).source().gzip()
            sink.use { source.use {
                sink.writeAll(source)
                sink.flush()
            } }
            // The archive is deleted only after a complete write. On an exception it stays, the
            // partial database is dropped and null is returned.
            File(data.path).delete()
            return file
        } catch (e: Exception) {
            listener?.onError(e)
            file.delete()
            null
        }
    }

    /**检查函数*/
    private fun verifyDatabase(file: File): Boolean {
        if (!file.exists()) return false
        listener?.report(3)
        //检查文件
        try {
            file.setWritable(true)
            // An unreadable or non-database file makes openDatabase throw SQLiteException, which
            // is caught below, so the flag stays set on that path.
            val database = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            compressing.set(false)
            if (database.isOpen) {
                database.close()
                // The path is reported only for a file that opened as a database.
                listener?.report(4, getFilePath())
                return true
            }
            return false
        } catch (e: SQLException) {
            listener?.onError(e)
            return false
        }
    }

    /**获取文件存储路径*/
    private fun getFilePath(): String = dirConfig.buildConfigPath(
        configInfo.configId, configInfo.version, configInfo.type
    )


    override fun load(): Any {
        return execute()
    }


    fun loadResult(): Pair<Boolean, String> = task.loadResult()

    /**执行任务*/
    fun execute(): Pair<Boolean, String> {
        val file = decompressToFile(data)
        // A null file from a failed result or failed unpack counts as not verified.
        val status = file?.let { verifyDatabase(it) } ?: false
        return Pair(status, getFilePath())
    }

}
