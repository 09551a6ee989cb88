/*
 * Checks that a controller picks up configs from two local sources: a signed type 2 file read from
 * the app's assets, and a signed type 1 database handed over as raw bytes. The config server it
 * points at serves an empty folder, so an update check can offer nothing newer. A latch holds the
 * executor thread until both sources are in place. The test then subscribes to WordService, waits
 * for a non-empty list, and reads the version and path each config was stored under.
 */
package com.heytap.nearx.tangramconfig

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import com.heytap.configserver.ConfigServer
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.api.ConfigParser
import com.heytap.nearx.tangramconfig.api.LocalConfig
import com.heytap.nearx.tangramconfig.api.Observable
import com.heytap.nearx.tangramconfig.impl.DefaultAreaHost
import com.heytap.nearx.tangramconfig.thread.TaskExecutor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Local configs: signed files handed to the controller reach preloadConfigs and land by type. */
@RunWith(RobolectricTestRunner::class)
class LocalConfigTest {

    /**
     * Filled from the local database row: the test expects that row's data1 value, "local", to
     * arrive in text.
     */
    data class Word(@FieldIndex(index = 1) val text: String = "")

    interface WordService {
        fun words(): Observable<List<Word>>
    }

    /**
     * A LocalConfig that returns the same fixed bytes on every loadBytes call; here those bytes
     * are a whole signed config file.
     */
    private fun local(bytes: ByteArray) = object : LocalConfig {
        override fun loadBytes() = bytes
    }

    /** The application with one asset, [name], read from an archive added as an asset path. */
    private fun withAsset(name: String, bytes: ByteArray): Context {
        // The archive is a temp file removed when the JVM exits. Its single entry sits under
        // assets/ so that, once the archive is added as an asset path, the entry is read as asset
        // [name].
        val archive = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
        ZipOutputStream(archive.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/$name"))
            it.write(bytes)
        }
        // AssetManager's no-argument constructor and addAssetPath are not public API, so both are
        // reached by reflection. The zip must already be closed by the use block above before it
        // is added.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, archive.path)
        return object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            // Returning itself as the application context keeps the custom assets visible to code
            // that switches to the application context.
            override fun getApplicationContext() = this
            override fun getAssets() = assets
        }
    }

    @Test
    fun `local configs and asset configs are preloaded and stored by type`() {
        val context = withAsset("notes.cfg", SignedConfigs.file("notes", 2, 2, SignedConfigs.gzip("a note".toByteArray())))
        val parser = object : ConfigParser {
            // Only WordService maps to a config, id "words" with 3; any other class gets an empty
            // id and -1.
            override fun configInfo(service: Class<*>) = if (service == WordService::class.java) "words" to 3 else "" to -1
        }
        // The server's folder is a fresh empty directory, so every update check it answers lists
        // no items and the configs can come only from the two local sources.
        val server = ConfigServer(Files.createTempDirectory("configs").toFile()).start()
        // Built on the main thread, the controller preloads on the background thread: hold that
        // thread until the local configs are added.
        val gate = CountDownLatch(1)
        TaskExecutor.execute { gate.await() }
        val ctrl = CloudConfigCtrl.Builder()
            .setProductId("local")
            .setEnv(ConfigEnvironment.TEST)
            .setAreaHost(DefaultAreaHost(server.url))
            .setEnvSpec(parser, WordService::class.java)
            .setLocalConfigs("notes.cfg")
            .build(context)
            .addConverterFactory(local(SignedConfigs.file("words", 3, 1, SignedConfigs.gzippedDatabase(listOf(mapOf("data1" to "local"))))))
        // Released only after addConverterFactory, so the queued preload already sees the local
        // words file; counting down before that call would let the preload run without it.
        gate.countDown()

        val seen = LinkedBlockingQueue<List<Word>>()
        ctrl.getServiceById(WordService::class.java).words().subscribe { seen.put(it) }
        var words = seen.poll(10, TimeUnit.SECONDS)
        // Empty lists are skipped until the loaded words arrive. A poll that times out after 10
        // seconds yields null, which fails the test here.
        while (words.isEmpty()) words = seen.poll(10, TimeUnit.SECONDS)
        assertEquals(listOf(Word("local")), words)
        // Versions come from the file headers: 3 for the words file and 2 for the asset notes
        // file. The notes config is type 2, so its path holds the gunzipped text.
        assertEquals(3, ctrl.getConfigTrace("words").configVersion)
        assertEquals(2, ctrl.getConfigTrace("notes").configVersion)
        assertEquals("a note", File(ctrl.getConfigTrace("notes").configPath).readText())
        server.close()
    }
}
