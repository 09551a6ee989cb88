import android.content.Context
import com.heytap.configserver.ConfigServer
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.ConfigEnvironment
import com.heytap.nearx.tangramconfig.SignedConfigs
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.api.ConfigParser
import com.heytap.nearx.tangramconfig.api.Observable
import com.heytap.nearx.tangramconfig.impl.DefaultAreaHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Cloud config: a controller against the config server stand-in on 127.0.0.1, and a typed view of
 * the config "retry_url" printed before and after the server gets a newer version.
 * Run: mvn -q test -Dtest=CloudConfigExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class CloudConfigExample {

    data class RetryEntity(@FieldIndex(index = 1) val retryUrl: String = "", @FieldIndex(index = 2) val retryCount: Int = 0)

    interface RetryUpdate {
        fun urls(): Observable<List<RetryEntity>>
    }

    /** Puts version [version] of "retry_url" on the server: a signed, gzipped database of the rows. */
    private fun publish(dir: File, version: Int, vararg rows: Pair<String, Int>) {
        val database = SignedConfigs.gzippedDatabase(rows.map { mapOf("data1" to it.first, "data2" to it.second.toString()) })
        File(dir, "retry_url-$version.cfg").writeBytes(SignedConfigs.file("retry_url", version, 1, database))
    }

    @Test
    fun run() {
        val context: Context = RuntimeEnvironment.getApplication()
        val dir = Files.createTempDirectory("configserver").toFile()
        ConfigServer(dir).start().use { server ->
            publish(dir, 1, "api.example.com" to 1)
            // The parser tells which config each service class reads: RetryUpdate reads "retry_url".
            val parser = object : ConfigParser {
                override fun configInfo(service: Class<*>) = if (service == RetryUpdate::class.java) "retry_url" to 1 else "" to -1
            }
            val ctrl = CloudConfigCtrl.Builder()
                .setProductId("example")
                .setEnv(ConfigEnvironment.TEST)
                .setAreaHost(DefaultAreaHost(server.url))
                .setEnvSpec(parser, RetryUpdate::class.java)
                .build(context)

            val versions = LinkedBlockingQueue<List<RetryEntity>>()
            ctrl.getServiceById(RetryUpdate::class.java).urls().subscribe { versions.put(it) }
            // The view emits what is stored now, then again when the controller's first check lands.
            var urls = versions.poll(10, TimeUnit.SECONDS)
            while (urls.isEmpty()) urls = versions.poll(10, TimeUnit.SECONDS)
            println("before the update: $urls")

            publish(dir, 2, "api.example.com" to 2, "cdn.example.com" to 0)
            while (!ctrl.checkUpdate(true)) Thread.sleep(50)
            println("after the update:  ${versions.poll(10, TimeUnit.SECONDS)}")
        }
        dir.deleteRecursively()
    }
}
