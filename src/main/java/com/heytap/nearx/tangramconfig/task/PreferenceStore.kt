package com.heytap.nearx.tangramconfig.task

import android.content.Context
import java.io.File

/** The SharedPreferences file [name] of the app, where config and product versions are kept. */
class PreferenceStore(context: Context, name: String) {

    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val dataDir = context.applicationInfo.dataDir

    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()

    /** The folder of the app's preference files. */
    fun prefsDir(): File? = dataDir?.let { File(it, "shared_prefs") }

    fun deletePrefs(context: Context, name: String) {
        context.deleteSharedPreferences(name)
    }
}
