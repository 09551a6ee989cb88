/*
 * Exercises where ConfigFileManager puts configs and how it tidies them. Paths depend on the type:
 * type 1 goes under the app's databases folder, types 2 and 3 share one path in a files folder,
 * and a temp path is built when only an end text is given. A scan keeps the highest version of
 * each id, whatever its type. A manager with new match conditions and the old ones as fallback
 * takes over the old files and saved versions, after which cleanOtherConditions leaves a single
 * conditions folder.
 */
package com.heytap.nearx.tangramconfig.task

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.tangramconfig.ConfigEnvironment
import com.heytap.nearx.tangramconfig.model.MatchConditions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigFileManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Only the app version differs between calls; every other condition is fixed.
     */
    private fun conditions(appVersion: String) = MatchConditions(
        "pkg", "15", appVersion, 3, "", "", "brand", "", 1, mutableMapOf(), "", "", ""
    )

    /**
     * The match conditions and the fallback conditions go in as the fifth and ninth arguments;
     * migrateLegacyDirs runs before any path is built.
     */
    private fun manager(spec: MatchConditions? = null, fallback: MatchConditions? = null) =
        ConfigFileManager(context, ConfigEnvironment.TEST, "p1", "", spec, null, false, "main", fallback)
            .apply { migrateLegacyDirs() }

    /**
     * Opening and closing at once leaves an empty SQLite file, enough for the scan to find a type
     * 1 config.
     */
    private fun createDatabase(path: String) = SQLiteDatabase.openOrCreateDatabase(File(path), null).close()

    @Test
    fun `paths by type - database, file, directory, temp file`() {
        val manager = manager()
        val db = File(manager.buildConfigPath("abc", 3, 1))
        assertEquals(context.getDatabasePath("x").parentFile, db.parentFile)
        assertTrue(db.name.endsWith("abc@3"))
        val file = File(manager.buildConfigPath("abc", 3, 2))
        assertEquals("TCG_Nearx_abc@3", file.name)
        assertEquals("files", file.parentFile!!.name)
        // Types 2 and 3 share one path: a file for 2, a directory for 3.
        assertEquals(file, File(manager.buildConfigPath("abc", 3, 3)))
        // Without a type but with endfix, the path goes into a temp folder. The test fixes only
        // its start and end, as in "TCG_Nearx_abc@3_..._temp_config".
        val temp = File(manager.buildConfigPath("abc", 3, endfix = "temp_config"))
        assertEquals("temp", temp.parentFile!!.name)
        assertTrue(temp.name.startsWith("TCG_Nearx_abc@3_") && temp.name.endsWith("_temp_config"))
    }

    @Test
    fun `a scan keeps the newest version of each config and deletes the older ones of any type`() {
        val manager = manager()
        // Writes versions 1 and 2 of the same id for each type: a file, a directory with one
        // entry, and a database.
        for (version in 1..2) {
            File(manager.buildConfigPath("file", version, 2)).writeText("v$version")
            File(manager.buildConfigPath("dir", version, 3)).apply { mkdirs() }.resolve("entry").writeText("v$version")
            createDatabase(manager.buildConfigPath("db", version, 1))
        }
        // "mixed" changes type between versions: a file at 1, a database at 2.
        File(manager.buildConfigPath("mixed", 1, 2)).writeText("old file")
        createDatabase(manager.buildConfigPath("mixed", 2, 1))

        val configs = manager.scanFileConfigs().associate { it.configId to (it.type to it.version) }

        // Each id maps to (type, version). "mixed" comes out as (1, 2), so the newer database wins
        // over the older file and the file is deleted.
        assertEquals(mapOf("file" to (2 to 2), "dir" to (3 to 2), "db" to (1 to 2), "mixed" to (1 to 2)), configs)
        assertFalse(File(manager.buildConfigPath("file", 1, 2)).exists())
        assertFalse(File(manager.buildConfigPath("dir", 1, 3)).exists())
        assertFalse(File(manager.buildConfigPath("db", 1, 1)).exists())
        assertFalse(File(manager.buildConfigPath("mixed", 1, 2)).exists())
        assertTrue(File(manager.buildConfigPath("db", 2, 1)).exists())
    }

    @Test
    fun `new conditions without a files folder take over the configs and versions of the old ones`() {
        val old = conditions("1.0")
        val new = conditions("2.0")
        // Spec and fallback are both the old conditions, so this manager writes into the old
        // conditions' folder.
        val before = manager(old, old)
        val stored = File(before.buildConfigPath("a", 1, 2)).apply { writeText("a") }
        before.saveConfigVersion("a", 1)
        // Two versions of more configs, written in both orders, so that the scan meets an older
        // one first whatever order the folder lists them in.
        val ids = listOf("b", "c", "d", "e", "f", "g")
        ids.forEachIndexed { i, id -> listOf(1, 2).let { if (i % 2 == 0) it else it.reversed() }
            .forEach { File(before.buildConfigPath(id, it, 2)).writeText(id) } }

        // The new manager matches on app version 2.0 and falls back to 1.0.
        val after = ConfigFileManager(context, ConfigEnvironment.TEST, "p1", "", new, null, false, "main", old)
        // Expected to report true here, where the new conditions have no files folder yet.
        assertTrue(after.migrateLegacyDirs())
        after.cleanOtherConditions()

        // The new manager builds the same path the old file was written at, and it reads back the
        // version saved under the old conditions.
        assertEquals(stored.path, after.buildConfigPath("a", 1, 2))
        assertEquals(1, after.getConfigVersion("a"))
        // For every id the expected pair is (false, true): version 1 gone, version 2 kept, in
        // either write order.
        assertEquals(ids.map { false to true }, ids.map { id -> File(after.buildConfigPath(id, 1, 2)).exists() to File(after.buildConfigPath(id, 2, 2)).exists() })
        // Three levels up from the file is the folder that holds one folder per set of conditions;
        // only the one holding the file may remain.
        val conditionDirs = stored.parentFile!!.parentFile!!.parentFile!!.listFiles()!!.map { it.name }
        assertEquals(listOf(stored.parentFile!!.parentFile!!.name), conditionDirs)
    }
}
