package com.heytap.httpdns

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.heytap.common.Logger

/**
 * The addresses HttpDnsManager resolved, kept per host until they expire.
 */
class HttpDnsDatabase private constructor(context: Context, private val logger: Logger, name: String) :
    SQLiteOpenHelper(context, name, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE (host TEXT NOT NULL, ip TEXT NOT NULL, expire INTEGER NOT NULL)")
    }

    /**
     * A new version drops the cached addresses, which are resolved again on demand.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    /**
     * The addresses of [host] that have not expired at [now].
     */
    fun queryIps(host: String, now: Long): List<String> =
        readableDatabase.query(TABLE, arrayOf("ip"), "host = ? AND expire > ?", arrayOf(host, now.toString()), null, null, null)
            .use { cursor -> List(cursor.count) { cursor.moveToNext(); cursor.getString(0) } }

    /**
     * Replaces the addresses of [host].
     */
    fun saveIps(host: String, ips: List<String>, expire: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete(TABLE, "host = ?", arrayOf(host))
            ips.forEach { ip ->
                db.insert(TABLE, null, ContentValues().apply {
                    put("host", host)
                    put("ip", ip)
                    put("expire", expire)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        logger.debug(TAG, "saved $host -> $ips")
    }

    fun deleteExpired(now: Long) {
        writableDatabase.delete(TABLE, "expire <= ?", arrayOf(now.toString()))
    }

    companion object {
        private const val TAG = "HttpDnsDatabase"
        private const val TABLE = "dns_ip"
        private const val VERSION = 1

        /**
         * Opens the database file "<dbName><suffix>", creating or upgrading its table.
         */
        fun createOrUpdate(context: Context, logger: Logger, dbName: String, suffix: String): HttpDnsDatabase =
            HttpDnsDatabase(context, logger, "$dbName$suffix")
    }
}
