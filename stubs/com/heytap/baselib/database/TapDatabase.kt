/*
 * Stores entity objects in a SQLite database through SQLiteOpenHelper. Reflection over each
 * class's stored fields gives two things: the table's columns, created on first open and dropped
 * and recreated on upgrade, and the values that insert writes and query reads back into new
 * instances. Every operation runs on the helper's writable database. doTransaction wraps its
 * callback in begin and end, so the callback's inserts and deletes commit together, and only when
 * it returns true.
 */
package com.heytap.baselib.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.heytap.baselib.database.param.QueryParam
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Stand-in for the maker's database library (com.heytap.baselib.database), over android.database.sqlite.
 * Each entity class of the config gets a table named after the class, with an _id key and one column
 * per instance field (String as TEXT, whole numbers and Boolean as INTEGER, Float and Double as REAL).
 * Values are always bound as parameters. Transactions nest on one thread, as SQLiteDatabase's do.
 */
class TapDatabase(context: Context, private val config: DbConfig) : ITapDatabase {

    private val helper = object : SQLiteOpenHelper(context.applicationContext, config.name, null, config.version) {
        override fun onCreate(db: SQLiteDatabase) {
            config.entities.forEach { clazz ->
                val columns = fields(clazz).joinToString("") { ", ${it.name} ${sqlType(it.type)}" }
                db.execSQL("CREATE TABLE IF NOT EXISTS ${clazz.simpleName} (_id INTEGER PRIMARY KEY AUTOINCREMENT$columns)")
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            config.entities.forEach { db.execSQL("DROP TABLE IF EXISTS ${it.simpleName}") }
            onCreate(db)
        }
    }

    private val db: SQLiteDatabase
        get() = helper.writableDatabase

    /** Commits when [callback] returns true; an exception rolls back and reaches the caller. */
    fun doTransaction(callback: IDbTransactionCallback) {
        val database = db
        database.beginTransaction()
        try {
            if (callback.onTransaction(this)) {
                database.setTransactionSuccessful()
            }
        } finally {
            database.endTransaction()
        }
    }

    override fun insert(list: List<Any>, type: ITapDatabase.InsertType) {
        val conflict = when (type) {
            ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT -> SQLiteDatabase.CONFLICT_REPLACE
        }
        list.forEach { entity ->
            val values = ContentValues()
            fields(entity.javaClass).forEach { field ->
                when (val value = field.get(entity)) {
                    null -> values.putNull(field.name)
                    is Boolean -> values.put(field.name, if (value) 1 else 0)
                    is Number -> if (value is Float || value is Double) {
                        values.put(field.name, value.toDouble())
                    } else {
                        values.put(field.name, value.toLong())
                    }
                    else -> values.put(field.name, value.toString())
                }
            }
            db.insertWithOnConflict(entity.javaClass.simpleName, null, values, conflict)
        }
    }

    override fun delete(where: String, clazz: Class<*>): Int {
        return db.delete(clazz.simpleName, where.ifBlank { null }, null)
    }

    override fun <T> query(param: QueryParam, clazz: Class<T>): List<T> {
        val rows = ArrayList<T>()
        db.query(clazz.simpleName, null, param.selection, param.selectionArgs, null, null, null).use { cursor ->
            val fields = fields(clazz)
            while (cursor.moveToNext()) {
                val row = clazz.getDeclaredConstructor().newInstance()
                fields.forEach { field -> read(cursor, field)?.let { field.set(row, it) } }
                rows.add(row)
            }
        }
        return rows
    }

    fun close() {
        helper.close()
    }

    private fun read(cursor: Cursor, field: Field): Any? {
        val index = cursor.getColumnIndex(field.name)
        if (index < 0 || cursor.isNull(index)) return null
        return when (field.type) {
            String::class.java -> cursor.getString(index)
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> cursor.getInt(index)
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> cursor.getLong(index)
            Short::class.javaPrimitiveType, Short::class.javaObjectType -> cursor.getShort(index)
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> cursor.getInt(index) != 0
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> cursor.getFloat(index)
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> cursor.getDouble(index)
            else -> null
        }
    }

    private fun sqlType(type: Class<*>): String = when (type) {
        String::class.java -> "TEXT"
        Float::class.javaPrimitiveType, Float::class.javaObjectType,
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> "REAL"
        else -> "INTEGER"
    }

    /** The stored fields: instance fields that are neither transient nor compiler-made. */
    private fun fields(clazz: Class<*>): List<Field> = clazz.declaredFields.filter {
        !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic && !it.name.contains('$')
    }.onEach { it.isAccessible = true }
}
