package com.heytap.baselib.database.param

/**
 * Stand-in for the maker's database library: the WHERE clause of a query, with its values bound as
 * parameters ("key = ?" and arrayOf(key)). No selection reads every row.
 */
class QueryParam(val selection: String? = null, val selectionArgs: Array<String>? = null)
