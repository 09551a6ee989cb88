/*
 * Feeds hand-built signed files to ConfigStreamParser and checks when it refuses them: a wrong
 * signature, a name with a path step, or a version no newer than the one already stored.
 */
package com.heytap.nearx.tangramconfig.cache

import com.heytap.env.TestEnv
import com.heytap.nearx.tangramconfig.ConfigEnvironment
import com.heytap.nearx.tangramconfig.SignedConfigs
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.task.ConfigFileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigStreamParserTest {

    private val dirConfig = ConfigFileManager(
        RuntimeEnvironment.getApplication(), ConfigEnvironment.TEST, "p1", "", null, null, false, "main", null
    ).apply { migrateLegacyDirs() }

    private fun parse(file: ByteArray) =
        ConfigStreamParser(dirConfig, file.inputStream(), TestEnv.cloudConfigSignatureKey()) { ConfigTrace(it) }
            .loadResult()

    /**
     * A type 2 payload, the gzipped text "hello", shared by every file the tests build.
     */
    private val payload = SignedConfigs.gzip("hello".toByteArray())

    @Test
    fun `a file with a bad signature or a bad name is refused and nothing is stored`() {
        // The signature is valid but made over other bytes, so it does not match this payload.
        val forged = SignedConfigs.file("c1", 1, 2, payload, SignedConfigs.sign("other".toByteArray()))
        assertFalse(parse(forged).success)
        assertFalse(parse(SignedConfigs.file("../c1", 1, 2, payload)).success)
        // The test expects Int.MIN_VALUE for a config that was never saved, so neither refused
        // file recorded a version.
        assertEquals(Int.MIN_VALUE, dirConfig.getConfigVersion("c1"))
    }

    @Test
    fun `a config already stored at that version or newer is up to date and keeps its file`() {
        // Stores version 2 through ConfigFileCache, which also records that version.
        val stored = ConfigFileCache(dirConfig, parse(SignedConfigs.file("c2", 2, 2, payload)), null).loadPath()
        assertEquals(2, dirConfig.getConfigVersion("c2"))

        // The equal version (2) and the older one (1) both count as up to date: success is false,
        // yet path points at the stored file, whose content stays "hello".
        for (version in listOf(2, 1)) {
            val again = parse(SignedConfigs.file("c2", version, 2, payload))
            assertFalse(again.success)
            assertEquals(stored, again.path)
        }
        assertEquals("hello", File(stored).readText())
    }
}
