import android.content.Context
import android.net.ConnectivityManager
import com.heytap.configserver.ConfigServer
import com.heytap.httpdns.env.ApiEnv
import com.heytap.nearx.okhttp.extension.HeyCenterHelper
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.IPv6Config
import com.heytap.nearx.okhttp.extension.SpecialCallServerStub
import com.heytap.nearx.okhttp.extension.retry.RetryLogic
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.SignedConfigs
import com.sun.net.httpserver.HttpServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Example: builds a network centre from a HeyConfig against the config server stand-in, makes a call
 * through a client from its builder to a server on 127.0.0.1, and prints what the centre did.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkExample {

    @Test
    fun run() {
        // the config server: product version 6 and a "RetryUrl" config allowing 2 retries for 127.0.0.1
        val folder = Files.createTempDirectory("configs").toFile()
        folder.resolve("retry.cfg").writeBytes(SignedConfigs.file("RetryUrl", 1, 1,
            SignedConfigs.gzippedDatabase(listOf(mapOf("data1" to "127.0.0.1", "data2" to "2")))))
        val configServer = ConfigServer(folder).apply { productVersion = 6 }.start()
        System.setProperty("tangram.host.test", configServer.url)

        // the app's server: notes the config header of each call and answers that version 6 is out
        val sent = ArrayList<String?>()
        val app = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                sent += exchange.requestHeaders.getFirst("TAP-APP-CONF-VER")
                exchange.responseHeaders.add("TAP-APP-CONF-VER", "demo:6")
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }

        // Offline while the centre starts, so its controller makes no update check of its own: the
        // version a response names is then acted on at once, not after the controller's 90 s gateway window.
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        val pool = Executors.newSingleThreadExecutor()
        val builder = OkHttpClient.Builder()
        val center = HeyCenterHelper.build(builder, HeyConfig(context, cloudProductId = "demo",
            apiEnv = ApiEnv.TEST, threadPool = pool, iPv6Config = IPv6Config(true)))!!
        pool.shutdown()
        pool.awaitTermination(20, TimeUnit.SECONDS)
        Thread.sleep(1000)
        shadowOf(manager).setActiveNetworkInfo(online)

        val client = builder.addInterceptor(SpecialCallServerStub(center)).build()
        client.newCall(Request.Builder().url("http://127.0.0.1:${app.address.port}/hello").build()).execute().body?.bytes()
        val retryLogic = center.getComponent(RetryLogic::class.java)!!
        for (i in 1..100) if (retryLogic.isRetry("127.0.0.1") == 0) Thread.sleep(100)
        val ctrl = CloudConfigCtrl.instanceMapHolder.values.mapNotNull { it.get() }.first { it.getProductId() == "demo" }

        println("config header sent: TAP-APP-CONF-VER: ${sent.single()}")
        println("controller version after the response (which named demo:6): ${ctrl.productVersion().second}")
        println("RetryLogic count for 127.0.0.1 from the fetched \"RetryUrl\" config: ${retryLogic.isRetry("127.0.0.1")}")
        println("localhost through the IP switcher: ${center.lookup("localhost").ipInfoList().map { it.ip }}")
        app.stop(0)
        configServer.close()
    }
}
