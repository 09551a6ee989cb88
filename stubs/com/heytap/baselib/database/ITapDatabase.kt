package com.heytap.baselib.database

import com.heytap.baselib.database.param.QueryParam

/**
 * Stand-in for the maker's database library: the operations a transaction callback gets. Rows are
 * entity objects, one table per entity class.
 */
interface ITapDatabase {

    enum class InsertType {
        TYPE_INSERT_REPLACE_ON_CONFLICT
    }

    fun insert(list: List<Any>, type: InsertType)

    /** Deletes the rows matching [where] (raw SQL); a blank [where] deletes every row. */
    fun delete(where: String, clazz: Class<*>): Int

    fun <T> query(param: QueryParam, clazz: Class<T>): List<T>
}
