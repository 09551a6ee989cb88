/*
 * Reads one config package from a stream: a binary header with a name, version, type and
 * signature, followed by the body. The name must be a single path segment and must pass the flag
 * check. A stored file at an equal or newer version returns a trace with the stored path.
 * Otherwise the body is written to a "temp_config" path and the new version is saved, but only
 * after the ECDSA signature over the body checks out against publicKey. readConfig turns the trace
 * into a ConfigResult, with success false for any rejected stream, and loadResult runs it through
 * a ConfigTask.
 */
package com.heytap.nearx.tangramconfig.cache

import com.heytap.baselib.utils.SecurityUtils
import com.heytap.nearx.tangramconfig.bean.ConfigCacheEntry
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.core.ConfigSource
import com.heytap.nearx.tangramconfig.task.ConfigFileManager
import okio.buffer
import okio.sink
import okio.source
import java.io.File
import java.io.InputStream

/**
 * 流文件解析，每条配置文件都做版本比较
 */
internal class ConfigStreamParser(
    private val dirConfig: ConfigFileManager,
    private val inputStream: InputStream,
    private val publicKey: String,
    private val newTrace: (String) -> ConfigTrace,
) : ConfigSource {
    /**
     * Holds the name of the last parsed package; it is set before the version checks, so it is
     * updated even when that package is then rejected.
     */
    private var lastConfigCode: String = ""
    private val task by lazy { object : ConfigTask<InputStream, ConfigResult>(this) {} }

    private fun parseStream(stream: InputStream?): ConfigTrace? {
        return stream?.run {
            try {
                val source = source().buffer()
                //跳过魔数
                source.readShort()
                //跳过版本号
                source.readShort()
                //读header区域内配置个数最小长度
                val headerSize = source.readInt()
                //读configCode的长度
                val configNameLen = source.readShort()
                //读configCode
                val configName = source.readByteArray(configNameLen.toLong())
                //读配置版本号
                val newVersion = source.readInt()
                //读config类型,最后用于存储文件夹区分
                val configType = source.readByte()
                //读签名数据
                val sign = source.readByteArray((headerSize - 2 - configNameLen - 4 - 1).toLong())
                //读整个配置文件的内容
                val byteText = source.readByteArray()
                source.close()
                //config名称
                val configCode = String(configName, Charsets.UTF_8)
                // Rejects names such as "../x" or "a/b", since File(name).name keeps only the last
                // segment, and keeps the name from reaching paths outside the config folder.
                if (!isSingleFileName(configCode))
                    return null
                lastConfigCode = configCode
                // When dirConfig.getConfigFlag is true for this name and version, the stream is
                // dropped with no trace.
                if (dirConfig.getConfigFlag(lastConfigCode, newVersion))
                    return null
                val configVersion = dirConfig.getConfigVersion(lastConfigCode)
                val filePath =
                    dirConfig.buildConfigPath(lastConfigCode, configVersion, configType.toInt())
                //当版本号和类型都符合并且文件存在，更新状态后即可退出
                if (configVersion >= newVersion && File(filePath).exists()) {
                    return newTrace(lastConfigCode).apply {
                        this.configType = configType.toInt()
                        this.configVersion = configVersion
                        configPath = filePath
                    }
                }
                // A bad signature returns null before anything is written or the version is saved.
                if (!SecurityUtils.ECDSA.verify(byteText, sign, publicKey))
                    return null
                val tempPath =
                    dirConfig.buildConfigPath(lastConfigCode, newVersion, endfix = "temp_config")
                val outFile = File(tempPath)
                val sink = outFile.sink().buffer()
                sink.use {
                    sink.write(byteText)
                    sink.flush()
                }
                return newTrace(lastConfigCode).apply {
                    this.configType = configType.toInt()
                    this.configVersion = newVersion
                    configPath = tempPath
                    // The version is saved only after the temp file is fully written; a failed
                    // write throws first, is caught, and leaves the old version in place.
                    dirConfig.saveConfigVersion(configCode, newVersion)
                }
            } catch (e: Exception) {
                // Any read or parse error, including a stream shorter than the header claims,
                // yields null and thus a failed ConfigResult.
                return null
            } finally {
                stream.close()
            }
        }
    }


    /**
     * Accepts only names that map to a single file name in one directory.
     */
    private fun isSingleFileName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." && File(name).name == name

    override fun load(): Any {
        return readConfig()
    }


    fun loadResult(): ConfigResult = task.loadResult()


    fun readConfig(): ConfigResult {
        return parseStream(inputStream)?.let {
            // config_version is 0 and content is null, which makes ConfigFileCache gunzip this
            // file. A config already up to date comes back with its stored file as path: there is
            // nothing new to store (storing would overwrite that file with itself), so no success.
            ConfigResult(
                it.configPath != dirConfig.buildConfigPath(it.configId, it.configVersion, it.configType),
                it.configPath, ConfigCacheEntry(
                    it.configId, it.configType, it.configVersion, 0, null
                )
            )
        } ?: ConfigResult(false, "", null)

    }



}
