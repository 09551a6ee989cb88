/*
 * Stores per-key network statistics as HubbleEntity rows in a TapDatabase table and merges each
 * new sample into the stored row. One HubbleDao is shared through getDataBase. initContext must
 * run before database is first read, because the lazy property reads context only once. Each read
 * and write catches exceptions, logs them and falls back to an empty list or no change. After each
 * merge, the check strategy decides whether stored data should be pushed, using the context,
 * HeyCenter and stat config given to initContext.
 */
package com.heytap.nearx.okhttp.extension.hubble

import android.annotation.SuppressLint
import android.content.Context
import com.heytap.baselib.database.DbConfig
import com.heytap.baselib.database.IDbTransactionCallback
import com.heytap.baselib.database.ITapDatabase
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.param.QueryParam
import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.hubble.weaknet.WeakNetDetectManager
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig

class HubbleDao(val logger: Logger) {
    private var context: Context? = null
    private var heyCenter: HeyCenter? = null
    private var statConfig: HttpStatConfig? = null

    companion object {
        // 数据库名称
        const val DB_NAME = "hubble.db"

        // 数据库版本
        const val DB_VERSION = 1

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var DATABASE: HubbleDao? = null

        /**
         * Double-checked locking: the volatile field lets the unlocked first check see a fully
         * built instance, and the lock stops two threads from creating two instances. The logger
         * of the first caller is the one kept.
         */
        fun getDataBase(logger: Logger): HubbleDao? {
                if (DATABASE == null) {
                    synchronized(HubbleDao::class.java) {
                        if (DATABASE == null) {
                            DATABASE = HubbleDao(logger)
                        }
                    }
                }
                return DATABASE
        }

        // 关闭HubbleDao
        fun close() {
            DATABASE?.database?.close()
            // Once cleared, the next getDataBase builds a fresh instance, which needs initContext
            // again before its database can open.
            DATABASE = null
        }
    }

    private val daoCheckStrategy: IDaoCheckStrategy = HubbleDaoCheckStrategy(this)

    val database: TapDatabase? by lazy {
        // Runs once, on first access; if context is still null then, the property stays null for
        // this instance.
        context?.let { TapDatabase(it, DbConfig(DB_NAME, DB_VERSION, arrayOf(HubbleEntity::class.java))) }
    }

    // 新增事件
    fun addHubbleList(hubbleList: List<HubbleEntity>) {
        try {
            database?.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    // Rows whose key conflicts replace the stored ones instead of failing the
                    // transaction.
                    db.insert(hubbleList, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
                    return true
                }
            })
        } catch (e: Exception) {
            logger.error("HubbleLog", "HubbleDao: addHubbleList sqlite error")
        }
    }

    //清空数据库
    fun dropAllHubbleData() {
        try {
            database?.doTransaction(object : IDbTransactionCallback {
                override fun onTransaction(db: ITapDatabase): Boolean {
                    db.delete("", HubbleEntity::class.java)
                    return true
                }
            })
        } catch (e: Exception) {
            logger.error("HubbleLog", "HubbleDao: dropAllHubbleData sqlite error")
        }
    }

    //获取全部数据
    fun getAllHubbleList(): List<HubbleEntity> {
        return try {
            // A null database and a failed query both give an empty list.
            database?.query(QueryParam(), HubbleEntity::class.java) ?: emptyList()
        } catch (e: Exception) {
            logger.error("HubbleLog", "HubbleDao: getAllHubbleList sqlite error")
            emptyList()
        }
    }

    //根据key查找数据
    fun getHubbleEntityByKey(key: String): List<HubbleEntity> {
        return try {
            // The key is bound as a parameter, so quotes in it need no escaping here, unlike in
            // the delete inside updateHubbleEntity.
            val queryParam = QueryParam(selection = "key = ?", selectionArgs = arrayOf(key))
            database?.query(queryParam, HubbleEntity::class.java) ?: emptyList()
        } catch (e: Exception) {
            logger.error("HubbleLog", "HubbleDao: getHubbleEntityByKey sqlite error")
            emptyList()
        }
    }

    fun initContext(context: Context, heyCenter: HeyCenter, statConfig: HttpStatConfig) {
        // Only the first context is kept, as its application context, while heyCenter and
        // statConfig are replaced on every call.
        if (this.context == null) {
            this.context = context.applicationContext
        }
        this.heyCenter = heyCenter
        this.statConfig = statConfig
    }

    //更新数据
    fun updateHubbleEntity(newEntity: HubbleEntity) {
        val weakNetDetectManager = WeakNetDetectManager.getInstance(logger)
        // The whole update is skipped unless the weak-net manager exists and reports the feature
        // open.
        if (weakNetDetectManager?.isHubbleOpen() != true) return
        logger.v("HubbleLog", "HubbleDao: updateHubbleEntity")
        try {
            val key = newEntity.key
            database?.doTransaction(object : IDbTransactionCallback {

                override fun onTransaction(db: ITapDatabase): Boolean {
                    //查表中是否存在对应key的的数据
                    val hubbleQueryList = getHubbleEntityByKey(key)

                    //要插入表中的对象
                    var parseEntity: HubbleEntity = newEntity

                    // When a row exists, it is deleted and becomes the merge target, and the new
                    // sample's counts and times are added to it, e.g. a stored dns_cnt of 3 plus a
                    // new 2 gives 5.
                    if (hubbleQueryList.isNotEmpty()) {
                        // 单引号转义后再拼入SQL字符串常量
                        db.delete("key = '${key.replace("'", "''")}'", HubbleEntity::class.java)
                        parseEntity = hubbleQueryList[0]
                        parseEntity.run {
                            //dns
                            dns_cnt += newEntity.dns_cnt
                            dns_fail_cnt += newEntity.dns_fail_cnt
                            dns_suc_cnt += newEntity.dns_suc_cnt
                            dns_tm += newEntity.dns_tm
                            // Maximums keep the larger value, so a stored 120 ms against a new 80
                            // ms stays 120.
                            if (dns_max_tm < newEntity.dns_max_tm) dns_max_tm = newEntity.dns_max_tm
                            // Minimums keep the smaller of the two values, mirroring the maximum
                            // rule.
                            if (dns_min_tm > newEntity.dns_min_tm) dns_min_tm = newEntity.dns_min_tm
                            //connect
                            connect_cnt += newEntity.connect_cnt
                            connect_fail_cnt += newEntity.connect_fail_cnt
                            connect_suc_cnt += newEntity.connect_suc_cnt
                            connect_session_cnt += newEntity.connect_session_cnt
                            connect_tm += newEntity.connect_tm
                            if (connect_max_tm < newEntity.connect_max_tm) connect_max_tm =
                                newEntity.connect_max_tm
                            if (connect_min_tm > newEntity.connect_min_tm) connect_min_tm =
                                newEntity.connect_min_tm
                            // Latency bucket counters add up the same way as the totals.
                            connect_300ms_cnt += newEntity.connect_300ms_cnt
                            connect_500ms_cnt += newEntity.connect_500ms_cnt
                            connect_1s_cnt += newEntity.connect_1s_cnt
                            connect_3s_cnt += newEntity.connect_3s_cnt
                            //header
                            header_cnt += newEntity.header_cnt
                            header_suc_cnt += newEntity.header_suc_cnt
                            header_tm += newEntity.header_tm
                            //call
                            call_cnt += newEntity.call_cnt
                            call_suc_cnt += newEntity.call_suc_cnt
                            call_tm += newEntity.call_tm
                            call_300ms_cnt += newEntity.call_300ms_cnt
                            call_500ms_cnt += newEntity.call_500ms_cnt
                            call_1s_cnt += newEntity.call_1s_cnt
                            call_3s_cnt += newEntity.call_3s_cnt
                        }
                    }
                    // The merged row, or the incoming entity when the key was new, is written
                    // back.
                    val newList = arrayListOf(parseEntity)
                    db.insert(newList, ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
                    // This is called after every write, still inside the transaction, with the
                    // context and config stored by initContext.
                    daoCheckStrategy.checkIfNeedPushData(context, heyCenter, statConfig, logger)
                    return true
                }
            })
        } catch (e: Exception) {
            logger.error("HubbleLog", "HubbleDao: updateDnUnitSet sqlite error")
        }
    }
}
