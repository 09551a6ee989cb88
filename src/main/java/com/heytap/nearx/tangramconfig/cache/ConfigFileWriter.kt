/*
 * Writes the content of an UpdateConfigItem to disk and wraps the outcome as a ConfigResult for a
 * cache step. writeToFile writes the bytes to a "temp_un_file" path, copies them over the
 * "temp_file" path and removes the first file. createResult calls writeToFile and builds the cache
 * entry from the item's fields. load calls createResult directly, while loadConfig goes through a
 * ConfigTask built on this object.
 */
package com.heytap.nearx.tangramconfig.cache

import android.util.Log
import com.heytap.nearx.tangramconfig.bean.ConfigCacheEntry
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.core.ConfigSource
import com.heytap.nearx.tangramconfig.listener.ConfigListener
import com.heytap.nearx.tangramconfig.task.ConfigFileManager
import okio.ByteString
import okio.buffer
import okio.sink
import java.io.File

internal class ConfigFileWriter(
    private val dirConfig: ConfigFileManager, private val listener: ConfigListener<*>?,
    private val configItem: UpdateConfigItem, private val publicKey: String
) : ConfigSource {
    private val writer by lazy { object : ConfigTask<UpdateConfigItem, ConfigResult>(this) {} }

     fun writeToFile(content:ByteString):Pair<Boolean,String>{
         // config_code and version must be non-null, or the !! throws before anything is written.
         val tempUnFilePath = dirConfig.buildConfigPath(configItem.config_code!!,configItem.version!!,endfix = "temp_un_file")
         val configFileName = dirConfig.buildConfigPath(configItem.config_code!!,configItem.version!!,endfix = "temp_file")
         Log.e("CloudConfig","writeToFile configFileName : "+configFileName)
         Log.e("CloudConfig","writeToFile content : "+content)
         Log.e("CloudConfig","writeToFile content.toByteArray() : "+content.toByteArray())

         val file = File(tempUnFilePath)
         file.sink().buffer().use(){
             it.write(content)
         }
         // Passing true overwrites any earlier temp_file for the same code and version; a failed
         // write or copy throws instead of returning.
         file.copyTo(File(configFileName), true)
         if (file.exists()){
             file.delete()
         }



         val outFile = File(configFileName)


         if (outFile.exists()){
             Log.e("CloudConfig","checkAndCopyFile "+outFile.exists())
         }

        // Every normal return reports success with the temp_file path; failures surface only as
        // exceptions.
        return Pair(true,configFileName)

     }



    override fun load(): Any {
        return createResult()
    }

    fun loadConfig():ConfigResult{
        return writer.loadResult()
    }


    /**
     * The entry stores the ByteString's string form as content, so ConfigFileCache copies this
     * file as is rather than gunzipping it.
     */
    fun createResult():ConfigResult{
        val written = writeToFile(configItem.content)
        return ConfigResult(
            written.first,
            written.second,
            ConfigCacheEntry(
                configItem.config_code!!,
                configItem.type!!,
                configItem.version!!,
                configItem.config_version!!,
                configItem.content?.toString() ?: ""
            )
        )

    }
}
