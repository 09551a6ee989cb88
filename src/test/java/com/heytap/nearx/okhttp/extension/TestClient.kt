/*
 * Test support shared by other tests. RecordingCallback captures statistics events. TestClient
 * drives the three per-call trackers through a scripted call without any real networking, with one
 * shared HttpStatHelper built from the centre's context, a "test" SharedPreferences file and the
 * recording callback. Each OldCallTrackHelper, HubbleCallBinder and WeakNetDetect created in run
 * reports through that helper, so its events end up in callback.events. cloudConfig writes signed
 * config files, starts a ConfigServer for them and builds a controller pointed at it; close stops
 * that server.
 */
package com.heytap.nearx.okhttp.extension

import android.content.Context
import android.os.SystemClock
import com.heytap.common.LogLevel
import com.heytap.configserver.ConfigServer
import com.heytap.common.Logger
import com.heytap.common.provider.IdentityProvider
import com.heytap.nearx.okhttp.extension.hubble.HubbleCallBinder
import com.heytap.nearx.okhttp.extension.track.OldCallTrackHelper
import com.heytap.nearx.okhttp.extension.weaknetdetect.WeakNetDetect
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Headers
import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.okhttp3.internal.connection.RealConnection
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.ConfigEnvironment
import com.heytap.nearx.tangramconfig.SignedConfigs
import com.heytap.nearx.tangramconfig.api.ConfigParser
import com.heytap.nearx.tangramconfig.impl.DefaultAreaHost
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import org.robolectric.RuntimeEnvironment
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/** The app's statistics callback, keeping each event as (eventId, map). */
class RecordingCallback : StatisticCallback {
    /**
     * A copy-on-write list, so reading events while callbacks are still appending does not throw
     * ConcurrentModificationException.
     */
    val events = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()

    override fun recordCustomEvent(context: Context, appCode: Int, categoryId: String, eventId: String, map: Map<String, String>) {
        events.add(eventId to map)
    }

    /**
     * Returns the maps of one event id, in the order they were recorded.
     */
    fun of(eventId: String) = events.filter { it.first == eventId }.map { it.second }
}

/**
 * Does the HTTP client's part (the OkHttp fork's event listener): for each call one
 * OldCallTrackHelper, HubbleCallBinder and WeakNetDetect, their hooks fired in the order a call fires
 * them, each phase taking [PHASE_MS] on the clock. Its cloud configs come from a config server
 * stand-in that [close] stops.
 */
class TestClient(val callback: RecordingCallback = RecordingCallback(), val heyCenter: HeyCenter = HeyCenter(
    RuntimeEnvironment.getApplication(), Logger(LogLevel.LEVEL_VERBOSE))) : Closeable {

    /**
     * Set by cloudConfig and null until then, in which case close does nothing.
     */
    private var server: ConfigServer? = null

    companion object {
        /**
         * A successful run with one connect takes 5 steps (DNS, connect, TLS, response headers,
         * body), which is 200 ms. Each extra connect adds 2 steps, so the total is 3 + 2·connects
         * steps. A failing run takes 2 steps, 80 ms.
         */
        const val PHASE_MS = 40L
    }

    val statHelper: HttpStatHelper = heyCenter.context.getSharedPreferences("test", Context.MODE_PRIVATE).let { sp ->
        HttpStatHelper(heyCenter, HttpStatConfig(true, 100, callback), sp,
            IdentityProvider(heyCenter.context, heyCenter.logger, "", false, sp))
    }

    /**
     * A controller of product [productId] reading each service of [services] from its config id;
     * the server holds [configs] (config id to rows, each the values of data1, data2, ...).
     */
    fun cloudConfig(productId: String, services: Map<Class<*>, String>, configs: Map<String, List<List<String>>>): CloudConfigCtrl {
        // Each config id becomes its own file "<id>.cfg" in a new temporary folder.
        val serverDir = Files.createTempDirectory("configserver").toFile()
        configs.forEach { (id, rows) ->
            val database = SignedConfigs.gzippedDatabase(rows.map { row -> row.withIndex().associate { "data${it.index + 1}" to it.value } })
            File(serverDir, "$id.cfg").writeBytes(SignedConfigs.file(id, 1, 1, database))
        }
        val server = ConfigServer(serverDir).start().also { this.server = it }
        val parser = object : ConfigParser {
            // Answers each service class with its config id from services.
            override fun configInfo(service: Class<*>) = (services[service] ?: "") to -1
        }
        // The controller runs in the TEST environment, with its area host set to the local
        // server's URL.
        return CloudConfigCtrl.Builder()
            .setProductId(productId)
            .setEnv(ConfigEnvironment.TEST)
            .setAreaHost(DefaultAreaHost(server.url))
            .setEnvSpec(parser, *services.keys.toTypedArray())
            .build(heyCenter.context)
    }

    override fun close() {
        server?.close()
    }

    /**
     * The trackers only read request(), so execute simply throws.
     */
    fun newCall(url: String): Call = object : Call {
        private val request = Request.Builder().url(url).build()
        override fun request() = request
        override fun execute() = throw UnsupportedOperationException()
    }

    private fun step() = SystemClock.sleep(PHASE_MS)

    /**
     * Runs one call to [url] over a new connection to [ip]: it fails with [failure] at connect when
     * given, else ends with a [code] response. [connects] connect attempts are made, all succeeding.
     */
    fun run(url: String, ip: String, protocol: Protocol = Protocol.HTTP_2, code: Int = 200,
            quicReport: String = "", failure: IOException? = null, connects: Int = 1): Call {
        val call = newCall(url)
        val host = call.request().url().host()
        val ot = OldCallTrackHelper(statHelper)
        val hb = HubbleCallBinder(statHelper)
        val wd = WeakNetDetect(statHelper)
        // Named, so no reverse lookup runs for its host name.
        val address = InetAddress.getByAddress(host, InetAddress.getByName(ip).address)
        val socket = InetSocketAddress(address, 443)
        // The connection's route uses port 443, no proxy and the given protocol.
        val connection = RealConnection(Route(Address(HttpUrl.parse(url)!!), Proxy.NO_PROXY, socket), protocol)
        connection.quicReportInfo = quicReport

        ot.callStart(call); hb.onCallStart()
        ot.newSteam(call); wd.newSteam(call)
        ot.dnsStart(call, host); hb.onDnsStart(call)
        step()
        ot.dnsEnd(call, host, listOf(address)); hb.onDnsEnd(listOf(address)); wd.dnsEnd(call, listOf(address))
        // Each attempt fires connect, socket, TLS and connect-end hooks. All of them are reported
        // on the same socket and connection.
        repeat(connects) {
            ot.connectStart(call, socket, Proxy.NO_PROXY); hb.onConnectStart(call, socket); wd.connectStart(call, socket)
            step()
            // On failure the first attempt fails and the call ends at once, with no connection
            // acquired and no response.
            if (failure != null) {
                ot.connectFailed(call, socket, Proxy.NO_PROXY, null, failure); hb.onConnectFail(); wd.connectFailed(call, failure, null)
                ot.callFailed(call, failure); hb.onCallFailed(call, failure); wd.callFailed(call, failure)
                return call
            }
            ot.connectSocketEnd(call, socket, Proxy.NO_PROXY); wd.connectSocketEnd(call)
            ot.secureConnectStart(call)
            step()
            ot.secureConnectEnd(call, null)
            ot.connectEnd(call, socket, Proxy.NO_PROXY, protocol); hb.onConnectSuc(); wd.connectEnd(call, protocol)
        }
        // Acquired once, after all the connect attempts.
        ot.connectionAcquired(call, connection); hb.connectionAcquired(call, connection); wd.connectionAcquired(call, connection)
        ot.requestHeadersStart(call); hb.onHeaderStart()
        ot.requestHeadersEnd(call, call.request())
        ot.responseHeadersStart(call)
        step()
        // The response carries the given code, empty headers and no body.
        val response = Response(call.request(), protocol, code, "", Headers.of(emptyMap()), null)
        ot.responseHeadersEnd(call, response); hb.onHeaderSuc(); wd.responseHeadersEnd(call, connection)
        ot.responseBodyStart(call)
        step()
        // A body length of 0 is reported.
        ot.responseBodyEnd(call, 0); wd.responseBodyEnd(call, connection)
        ot.connectionReleased(call, connection)
        // Call end is the last hook, after the connection is released.
        ot.callEnd(call); hb.onCallSuc(); wd.callEnd(call)
        return call
    }
}
