/*
 * Copies a downloaded config file from data.path to the stored path for its id and version, with a
 * type of 2. The copy is raw when the entry has content and gunzipped when it has none, and the
 * source is deleted after the copy. execute runs decompressToFile and then verifyFile, and returns
 * the absolute path of the target. load calls execute directly, while loadPath goes through a
 * ConfigTask built on this object. The compressing flag is claimed by compareAndSet before the
 * copy and cleared in verifyFile only when the target exists.
 */
package com.heytap.nearx.tangramconfig.cache

import com.heytap.nearx.tangramconfig.core.ConfigSource
import com.heytap.nearx.tangramconfig.listener.ConfigListener
import com.heytap.nearx.tangramconfig.task.ConfigFileManager
import okio.buffer
import okio.gzip
import okio.sink
import okio.source
import java.io.File
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 数据库缓存任务
 */
internal class ConfigFileCache(
    private val dirConfig: ConfigFileManager,
    private val data: ConfigResult,
    private val listener: ConfigListener<*>?
) : ConfigSource {
    /**压缩标记*/
    private val compressing = AtomicBoolean(false)
    /**
     * Throws if data.entry is null, because decompressToFile calls getFilePath before it checks
     * data.success, so an entry is needed even for a failed result.
     */
    private val configInfo by lazy { data.entry!! }
    private val task by lazy { object : ConfigTask<ConfigResult, String>(this) {} }


    /**加载并解压数据库文件*/
    private fun decompressToFile(data: ConfigResult): File {
        // Unlike the gzip variant, the target file is always returned, even on failure or a caught
        // exception (which deletes it), so callers must check that it exists.
        val file = File(getFilePath())
        if (!data.success)
            return file
        listener?.report(2)
        //获取取数据库路径
        val compressing = compressing.compareAndSet(false, true)

        // A false compareAndSet means an earlier call still holds the flag; if the target already
        // exists, the incoming source is dropped and the existing file is returned without
        // copying.
        if (!compressing && file.exists()) {
            File(data.path).apply { if (exists()) delete() }
            return file
        }
        //解压
        try {
            // ConfigStreamParser results carry null content, so their file is gunzipped;
            // ConfigFileWriter results carry text content, so their file is copied byte for byte.
            if(!configInfo.content.isNullOrEmpty()) {
                val sink = file.sink().buffer()
                val source = File(data.path!!).source()
                sink.use { source.use {
                    sink.writeAll(source)
                    sink.flush()
                } }
            } else {
                val sink = file.sink().buffer()
                val source = File(data.path!!).source().gzip()
                sink.use { source.use {
                    sink.writeAll(source)
                    sink.flush()
                } }
            }
            File(data.path).delete()
        } catch (e: Exception) {
            listener?.onError(e)
            // A partial file is dropped, so it is never taken for the config.
            file.delete()
        }
        return file
    }

    /**检查函数*/
    private fun verifyFile(file: File) {
        if (!file.exists()) return
        listener?.report(3)
        //检查文件
        try {
            // The flag is cleared only on this path; if the target is missing, the early return
            // leaves it set.
            file.setWritable(true)
            compressing.set(false)
            file.apply {
                if (canRead()) {
                    listener?.report(4, getFilePath())
                }
            }
        } catch (e: SQLException) {
            listener?.onError(e)
        }
    }

    /**获取文件存储路径*/
    private fun getFilePath(): String = dirConfig.buildConfigPath(
        configInfo.configId, configInfo.version, 2
    )

    override fun load(): Any {
        return execute()
    }

    fun loadPath(): String = task.loadResult()

    /**执行任务*/
    fun execute(): String {
        val file = decompressToFile(data)
        verifyFile(file)
        return file.absolutePath
    }

}
