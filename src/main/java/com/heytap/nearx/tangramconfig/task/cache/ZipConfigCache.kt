/*
 * Unpacks a downloaded config archive into the directory that the file manager builds for the
 * config's id and version with type 3, then reports whether that directory is there. execute runs
 * the unpack and then the check; load returns execute's result, and loadResult goes through a
 * ConfigTask built around this source. The listener gets step 2 before unpacking, 3 before the
 * check and 4 with the path once the directory exists, and it gets any unpack error through
 * onError. The result pairs the status with the directory path, and the path is given even when
 * the status is false.
 */
package com.heytap.nearx.tangramconfig.task.cache

import com.heytap.nearx.tangramconfig.cache.ConfigResult
import com.heytap.nearx.tangramconfig.cache.ConfigTask
import com.heytap.nearx.tangramconfig.core.ConfigSource
import com.heytap.nearx.tangramconfig.listener.ConfigListener
import com.heytap.nearx.tangramconfig.task.ConfigFileManager
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * 目录缓存任务: unpacks a zip archive into the config's directory (type 3).
 */
internal class ZipConfigCache(
    private val dirConfig: ConfigFileManager,
    private val data: ConfigResult,
    private val listener: ConfigListener<*>?
) : ConfigSource {
    /**
     * data.entry must be set by the time the first path is built, because the !! is evaluated on
     * first use and then kept.
     */
    private val configInfo by lazy { data.entry!! }
    private val task by lazy { object : ConfigTask<ConfigResult, Pair<Boolean, String>>(this) {} }

    /** The archive is deleted once unpacked; a failed unpack leaves no directory behind. */
    private fun unzipToDir(data: ConfigResult): File? {
        // An unsuccessful result gives null, so execute reports false without creating the
        // directory, touching the archive or calling the listener.
        if (!data.success) return null
        listener?.report(2)
        val dir = File(getDirPath())
        return try {
            // The return value is not checked, so an existing directory is reused and entries of
            // the same name are written over.
            dir.mkdirs()
            ZipInputStream(File(data.path!!).inputStream()).use { zip ->
                generateSequence { zip.nextEntry }.forEach { entry ->
                    val target = File(dir, entry.name)
                    // An entry naming a place outside the directory is refused.
                    if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator))
                        // Canonical paths resolve "..": with dir /d, the entry "../e" becomes /e,
                        // which lacks the prefix "/d/". The separator in the prefix also keeps a
                        // sibling such as /d2 out. The throw lands in the catch below, so the
                        // half-filled directory is removed.
                        throw IOException("zip entry outside the config directory: ${entry.name}")
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        // Parents are created here because an archive may list a file without
                        // listing its directory first.
                        target.parentFile?.mkdirs()
                        // copyTo stops at the end of the current entry, and use closes only the
                        // output file, not the zip stream.
                        target.outputStream().use { zip.copyTo(it) }
                    }
                }
            }
            // This is reached only after every entry has been written, so on failure the archive
            // stays on disk.
            File(data.path).delete()
            dir
        } catch (e: Exception) {
            // This removes the whole directory, including anything it held before this unpack.
            dir.deleteRecursively()
            listener?.onError(e)
            null
        }
    }

    private fun verifyDir(dir: File): Boolean {
        listener?.report(3)
        if (!dir.isDirectory) return false
        listener?.report(4, getDirPath())
        return true
    }

    /** 获取目录存储路径 */
    private fun getDirPath(): String = dirConfig.buildConfigPath(configInfo.configId, configInfo.version, 3)

    override fun load(): Any {
        return execute()
    }

    fun loadResult(): Pair<Boolean, String> = task.loadResult()

    /** 执行任务 */
    fun execute(): Pair<Boolean, String> {
        // A null from the unpack, whether from a failed result or an error, becomes false;
        // otherwise the status is the directory check.
        val status = unzipToDir(data)?.let { verifyDir(it) } ?: false
        return Pair(status, getDirPath())
    }
}
