/*
 * Reads a config stored as an SQLite file. query opens the current configPath read-only, picks one
 * user table, and turns each row whose columns equal the query's values into a ConfigEntity. A
 * missing file, no table or any exception gives an empty list.
 */
package com.heytap.nearx.tangramconfig.impl

import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.tangramconfig.api.ConfigInstance
import com.heytap.nearx.tangramconfig.bean.ConfigEntity
import com.heytap.nearx.tangramconfig.util.LogUtil
import java.io.File

/**
 * A database config (type 1): the rows of the database's table, columns data1..data100 read into
 * ConfigEntity.
 */
class NetDataInstance(
    configId: String,
    configPath: String,
    version: Int
) : ConfigInstance<ConfigEntity>(configId, configPath, version) {

    override fun query(query: Map<String, String>): List<ConfigEntity> {
        val path = configPath
        // configPath is read once, so a concurrent onConfigChanged cannot switch files halfway
        // through the query.
        if (path.isEmpty() || !File(path).exists()) {
            return emptyList()
        }
        return try {
            // use closes the database even when a query inside throws.
            SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                val table = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != ?",
                    arrayOf("android_metadata")
                ).use { if (it.moveToFirst()) it.getString(0) else null } ?: return emptyList()
                // The table found first, besides SQLite's internal tables and android_metadata, is
                // read; doubling any quote keeps the name a single quoted identifier.
                db.rawQuery("SELECT * FROM \"${table.replace("\"", "\"\"")}\"", null).use { cursor ->
                    val rows = ArrayList<ConfigEntity>()
                    while (cursor.moveToNext()) {
                        // Null cells are read as "", so a query value of "" matches a null cell.
                        val columns = cursor.columnNames.withIndex().associate { (i, name) -> name to (cursor.getString(i) ?: "") }
                        // An empty query matches every row; a key naming no column makes
                        // columns[key] null, so no row matches.
                        if (query.all { (key, value) -> columns[key] == value }) {
                            rows.add(toEntity(columns))
                        }
                    }
                    rows
                }
            }
        } catch (e: Exception) {
            LogUtil.d("NetDataInstance", "read $configId at $path failed", e)
            emptyList()
        }
    }

    private fun toEntity(columns: Map<String, String>): ConfigEntity {
        val entity = ConfigEntity()
        // Columns that name no dataN field of ConfigEntity, such as _id, are skipped.
        columns.forEach { (name, value) ->
            dataFields[name]?.set(entity, value)
        }
        return entity
    }

    /**
     * Built once by reflection; setting isAccessible lets toEntity write the fields even if they
     * are private.
     */
    companion object {
        /** ConfigEntity's data1..data100 fields by name. */
        private val dataFields = ConfigEntity::class.java.declaredFields
            .filter { it.name.matches(Regex("data\\d+")) }
            .onEach { it.isAccessible = true }
            .associateBy { it.name }
    }
}
