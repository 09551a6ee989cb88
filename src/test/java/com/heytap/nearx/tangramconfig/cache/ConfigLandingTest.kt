/*
 * Wraps payloads in signed config files, parses them with the test key, and hands each parse
 * result to the cache class for its type: GzipConfigCache for 1, ConfigFileCache for 2,
 * ZipConfigCache for 3. Each test first reads a stored result back, then checks that a broken or
 * hostile payload of the same type is refused.
 */
package com.heytap.nearx.tangramconfig.cache

import android.database.sqlite.SQLiteDatabase
import com.heytap.env.TestEnv
import com.heytap.nearx.tangramconfig.ConfigEnvironment
import com.heytap.nearx.tangramconfig.SignedConfigs
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.task.ConfigFileManager
import com.heytap.nearx.tangramconfig.task.cache.ZipConfigCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** A parsed config file lands by its type: 1 a database, 2 a file, 3 a directory. */
@RunWith(RobolectricTestRunner::class)
class ConfigLandingTest {

    /**
     * Every parse in a test uses this manager for the TEST environment and product "p1";
     * migrateLegacyDirs runs before any path is built.
     */
    private val dirConfig = ConfigFileManager(
        RuntimeEnvironment.getApplication(), ConfigEnvironment.TEST, "p1", "", null, null, false, "main", null
    ).apply { migrateLegacyDirs() }

    /**
     * Every file is version 1 and signed with the key SignedConfigs holds. The parse result is
     * checked against TestEnv's public key, and the cache classes consume that result.
     */
    private fun parse(name: String, type: Int, payload: ByteArray) =
        ConfigStreamParser(dirConfig, SignedConfigs.file(name, 1, type, payload).inputStream(),
            TestEnv.cloudConfigSignatureKey()) { ConfigTrace(it) }.loadResult()

    @Test
    fun `type 1 lands as a database that opens, and a payload that is not gzipped fails`() {
        // loadResult gives a pair: the success flag and the stored path.
        val (ok, path) = GzipConfigCache(dirConfig,
            parse("db", 1, SignedConfigs.gzippedDatabase(listOf(mapOf("data1" to "v1")))), null).loadResult()
        assertTrue(ok)
        // Opening the path read-only and finding data1 = "v1" shows that the gunzipped bytes form
        // a working SQLite database.
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT data1 FROM config", null).use {
                assertTrue(it.moveToFirst())
                assertEquals("v1", it.getString(0))
            }
        }

        // Raw text is not a gzip stream, so unpacking fails and the flag is false.
        assertFalse(GzipConfigCache(dirConfig, parse("bad", 1, "not gzipped".toByteArray()), null).loadResult().first)
    }

    @Test
    fun `type 2 lands as the unpacked file, and a truncated archive leaves none`() {
        val path = ConfigFileCache(dirConfig, parse("file", 2, SignedConfigs.gzip("text".toByteArray())), null).loadPath()
        assertEquals("text", File(path).readText())

        val gzipped = SignedConfigs.gzip("text".repeat(1000).toByteArray())
        // Half of the gzip stream of 4000 characters of text ends mid-stream. The test expects no
        // file at the returned path, rather than a partial one.
        assertFalse(File(ConfigFileCache(dirConfig, parse("cut", 2, gzipped.copyOf(gzipped.size / 2)), null).loadPath()).exists())
    }

    @Test
    fun `type 3 lands as a directory, and an archive reaching outside it lands nowhere`() {
        val (ok, path) = ZipConfigCache(dirConfig,
            parse("dir", 3, SignedConfigs.zip(mapOf("a/b.txt" to "b"))), null).loadResult()
        assertTrue(ok)
        assertEquals("b", File(path, "a/b.txt").readText())

        // The entry "../x.txt" would resolve to x.txt beside the target directory. The test
        // expects failure, no target directory, and no x.txt in its parent.
        val (evil, evilPath) = ZipConfigCache(dirConfig,
            parse("evil", 3, SignedConfigs.zip(mapOf("../x.txt" to "x"))), null).loadResult()
        assertFalse(evil)
        assertFalse(File(evilPath).exists())
        assertFalse(File(File(evilPath).parentFile, "x.txt").exists())
    }
}
