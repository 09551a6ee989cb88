package com.heytap.nearx.tangramconfig.task

import android.content.Context
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.update.UpdateRequest

/**
 * What the update task asks of its owner: the download of a config file, events and exceptions.
 */
interface Callback {

    fun createUpdateRequest(configItem: UpdateConfigItem): UpdateRequest

    fun sendEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>)

    fun onUnexpectedException(msg: String, throwable: Throwable)
}
