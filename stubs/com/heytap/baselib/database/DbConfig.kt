package com.heytap.baselib.database

/**
 * Stand-in for the maker's database library (com.heytap.baselib.database): the name and version of a
 * database file and the entity classes that get one table each.
 */
class DbConfig(val name: String, val version: Int, val entities: Array<Class<*>>)
