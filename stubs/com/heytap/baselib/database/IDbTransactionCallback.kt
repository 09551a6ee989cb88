package com.heytap.baselib.database

/**
 * Stand-in for the maker's database library: work done inside one transaction; returning true
 * commits it.
 */
interface IDbTransactionCallback {
    fun onTransaction(db: ITapDatabase): Boolean
}
