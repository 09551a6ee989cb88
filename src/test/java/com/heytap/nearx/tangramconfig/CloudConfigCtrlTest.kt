/*
 * Exercises CloudConfigCtrl as a caller does, against ConfigServer serving files from a temporary
 * folder. Each test starts its own server, publishes signed "greeting" configs whose rows map to
 * Greeting through FieldIndex, and builds a controller with a per-test product id. Typed service
 * proxies are checked alongside the ways the controller can be extended: a custom
 * AnnotationParser, extra EntityAdapter factories and the EntityConverter. Because work runs on
 * other threads, most checks poll through await.
 */
package com.heytap.nearx.tangramconfig

import android.content.Context
import com.heytap.configserver.ConfigServer
import com.heytap.nearx.tangramconfig.a.Typed
import com.heytap.nearx.tangramconfig.anotation.AnnotationParser
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.api.AreaHost
import com.heytap.nearx.tangramconfig.api.ConfigParser
import com.heytap.nearx.tangramconfig.api.EntityAdapter
import com.heytap.nearx.tangramconfig.api.Observable
import com.heytap.nearx.tangramconfig.api.StatisticHandler
import com.heytap.nearx.tangramconfig.bean.ConfigEntity
import com.heytap.nearx.tangramconfig.impl.DefaultAreaHost
import com.heytap.nearx.tangramconfig.proxy.ParamHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.CopyOnWriteArrayList

/** The controller as a caller uses it, against the config server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudConfigCtrlTest {

    /**
     * Field index 1 maps to column data1 and index 2 to data2, as the query test shows by turning
     * "count" into "data2".
     */
    data class Greeting(@FieldIndex(index = 1) val name: String = "", @FieldIndex(index = 2) val count: Int = 0)

    /**
     * Kept at runtime so the custom AnnotationParser in the proxies test can find it on a
     * parameter.
     */
    @Target(AnnotationTarget.VALUE_PARAMETER)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Where(val field: String)

    /**
     * The three methods cover an observable list, an observable single row chosen by a query, and
     * a plain List that needs an extra adapter factory.
     */
    interface GreetingService {
        fun greetings(): Observable<List<Greeting>>
        fun named(@Where("name") name: String): Observable<Greeting>
        fun greetingsNow(): List<Greeting>
    }

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Robolectric's application context is used to build controllers and to read system
     * properties.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var serverDir: File
    private lateinit var server: ConfigServer

    @Before
    fun setUp() {
        serverDir = folder.newFolder("server")
        // A fresh server per test on a fresh folder keeps published configs from carrying across
        // tests.
        server = ConfigServer(serverDir).start()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Each pair becomes one row, with the name in data1 and the count as text in data2, signed as
     * config "greeting" at the given version.
     */
    private fun publish(version: Int, vararg rows: Pair<String, Int>) {
        val db = SignedConfigs.gzippedDatabase(rows.map { mapOf("data1" to it.first, "data2" to it.second.toString()) })
        File(serverDir, "greeting-$version.cfg").writeBytes(SignedConfigs.file("greeting", version, 1, db))
    }

    /** The custom parser: GreetingService reads config "greeting", version 1. */
    private val parser = object : ConfigParser {
        // Only GreetingService is mapped to config "greeting" version 1; any other service gets
        // version -1.
        override fun configInfo(service: Class<*>) = if (service == GreetingService::class.java) "greeting" to 1 else "" to -1
    }

    /**
     * Builders with the same product id return the same controller, as the build test shows, so
     * each test uses its own id.
     */
    private fun builder(productId: String) = CloudConfigCtrl.Builder()
        .setProductId(productId)
        .setEnv(ConfigEnvironment.TEST)
        .setAreaHost(DefaultAreaHost(server.url))
        .setEnvSpec(parser, GreetingService::class.java)

    /**
     * Polls the condition every 20 ms for up to 10 s, failing with a message naming what was
     * awaited.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    @Test
    fun `build initialises off the main thread, registers services, and reuses the controller`() {
        var attachedOn: Thread? = null
        // Delegates everything to DefaultAreaHost except attach, which records the thread it is
        // called on.
        val host = object : AreaHost by DefaultAreaHost(server.url) {
            override fun attach(ctrl: CloudConfigCtrl) {
                attachedOn = Thread.currentThread()
            }
        }
        val stats = object : StatisticHandler {
            override fun recordCustomEvent(context: Context, code: Int, categoryId: String, eventId: String, map: Map<String, String>) {}
        }
        val ctrl = builder("build").setAreaHost(host).setStatisticHandler(stats, 100).build(context)

        await("the controller to run") { ctrl.getIsRunning() }
        assertNotNull(attachedOn)
        // attach runs on a thread other than the test's, showing initialisation is done off the
        // caller's thread.
        assertNotSame(Thread.currentThread(), attachedOn)
        assertSame(host, ctrl.getService(AreaHost::class.java))
        assertSame(stats, ctrl.getService(StatisticHandler::class.java))
        // preloadConfigs registered the service's config, so the first check asks the server for it.
        await("the first update check") { server.requests.any { it.contains("greeting") } }
        // A second build with the same product id returns the existing controller rather than a
        // new one.
        assertSame(ctrl, builder("build").build(context))
    }

    @Test
    fun `a typed view gives the stored rows on subscribe and again after each update`() {
        publish(1, "hello" to 1)
        val ctrl = builder("view").build(context)
        val seen = CopyOnWriteArrayList<List<Greeting>>()
        // The subscriber first gets the rows already stored, then each update, all collected in
        // `seen`.
        ctrl.create(GreetingService::class.java, "greeting", 1).greetings().subscribe { seen.add(it) }
        await("version 1") { seen.lastOrNull() == listOf(Greeting("hello", 1)) }

        publish(2, "hi" to 2, "hey" to 3)
        // checkUpdate(true) returns whether a check started, so await retries until one does.
        await("a forced check to start") { ctrl.checkUpdate(true) }
        await("version 2") { seen.last() == listOf(Greeting("hi", 2), Greeting("hey", 3)) }

        var now: List<Greeting>? = null
        ctrl.getServiceById(GreetingService::class.java).greetings().subscribe { now = it }
        // A new subscriber is given the latest rows at once, so `now` is set before this line
        // runs.
        assertEquals(seen.last(), now)
    }

    @Test
    fun `reports give the product and config versions, the trace, the country and the rom`() {
        server.productVersion = 7
        publish(3, "hello" to 1)
        val ctrl = builder("reports").build(context)
        ctrl.create(GreetingService::class.java, "greeting", 1)
        // create keeps the version first given for a config id.
        ctrl.create(GreetingService::class.java, "greeting", 2)

        // productVersion is a pair of product id and the version the server reported.
        await("the product version") { ctrl.productVersion() == ("reports" to 7) }
        // The controller reports 1, the version first given to create, while the trace shows 3,
        // the version fetched from the server.
        assertEquals(1, ctrl.getConfigVersion("greeting"))
        // An id never registered reports version 0.
        assertEquals(0, ctrl.getConfigVersion("unknown"))
        ctrl.getConfigTrace("greeting").run {
            assertEquals(3, configVersion)
            assertTrue(File(configPath).exists())
        }
        ctrl.setCountryCode("DE")
        assertEquals("DE", ctrl.getCountryCode())
        ShadowSystemProperties.override("ro.build.version.opporom", "V7.1")
        // The rom version comes from the system property ro.build.version.opporom.
        assertEquals("V7.1", ctrl.getRomVersion())
    }

    @Test
    fun `a custom parser, annotation parser and adapter factories take part in the proxies`() {
        publish(1, "a" to 1, "b" to 2)
        val ctrl = builder("proxies").build(context)
        ctrl.setAnnotationParser(object : AnnotationParser {
            // Only a Where annotation yields a handler, which puts the argument's text into the
            // query under the named field; other annotations yield null.
            override fun <H> parse(method: Method, argIndex: Int, type: Type, annotations: Array<Annotation>, annotation: Annotation) =
                (annotation as? Where)?.let { where -> ParamHandler<H> { query, value -> query[where.field] = value.toString() } }
        })
        val service = ctrl.getServiceById(GreetingService::class.java)
        var named: Greeting? = null
        // The query name = "b" selects the row whose data1 is "b".
        service.named("b").subscribe { named = it }
        await("the row named b") { named == Greeting("b", 2) }

        // No factory adapts a plain List yet.
        assertThrows(IllegalArgumentException::class.java) { service.greetingsNow() }
        // Appended after the default factory, it adapts what the default one does not: a plain List.
        val currentValue = object : EntityAdapter.Factory {
            // Adapts only a parameterised type whose raw type is List; for any other type it
            // returns null, so later factories are asked.
            override fun get(returnType: Type, annotations: Array<Annotation>, ctrl: CloudConfigCtrl) =
                (returnType as? ParameterizedType)?.takeIf { it.rawType == List::class.java }?.let {
                    object : EntityAdapter<Any?, Any?> {
                        override fun entityType(): Type = returnType
                        /**
                         * Returns whatever the subscription set before returning, which relies on
                         * the observable delivering the stored value synchronously.
                         */
                        override fun adapt(source: Observable<Any?>): Any? {
                            var value: Any? = null
                            source.subscribe { value = it }
                            return value
                        }
                    }
                }
        }
        // Index 5 lies past the end of the factory list.
        ctrl.addAdapterFactory(5, currentValue)
        assertEquals(listOf(Greeting("a", 1), Greeting("b", 2)), service.greetingsNow())

        // Inserted at 0 (from -1), a factory comes before the default one; adding it again changes nothing.
        val observableType = GreetingService::class.java.getMethod("greetings").genericReturnType
        // This factory answers every return type with the same adapter, which passes the
        // observable through unchanged.
        val first = object : EntityAdapter.Factory {
            val adapter = object : EntityAdapter<Any?, Any?> {
                override fun entityType(): Type = observableType
                override fun adapt(source: Observable<Any?>): Any? = source
            }
            override fun get(returnType: Type, annotations: Array<Annotation>, ctrl: CloudConfigCtrl) = adapter
        }
        ctrl.addAdapterFactory(-1, first)
        ctrl.addAdapterFactory(-1, first)
        // getCallAdapter returns the first factory's adapter, since that factory now comes before
        // the default one.
        assertSame(first.adapter, ctrl.getCallAdapter(observableType, emptyArray()))
    }

    @Test
    fun `EntityConverter fills the FieldIndex fields, reads scalars from data1 and maps queries to columns`() {
        val ctrl = builder("converter").build(context)
        val entity = ConfigEntity().apply {
            data1 = "x"
            data2 = "not a number"
        }
        // The converter maps a ConfigEntity row to Greeting through its FieldIndex fields.
        val converter = ctrl.getConverter<ConfigEntity, Greeting>(ConfigEntity::class.java, Greeting::class.java)!!
        // An unparsable number keeps the field's default.
        assertEquals(Greeting("x", 0), converter.convert(entity))
        // A String target takes data1 as it is.
        assertEquals("x", ctrl.getConverter<ConfigEntity, String>(ConfigEntity::class.java, String::class.java)!!.convert(entity))
        // An Int target cannot parse "x" from data1, so the result is null.
        assertNull(ctrl.getConverter<ConfigEntity, Int>(ConfigEntity::class.java, Int::class.javaPrimitiveType!!)!!.convert(entity))
        // Field names become their columns; names of no annotated field are dropped.
        assertEquals(mapOf("data2" to "5"), (converter as Typed).encodeQuery(mapOf("count" to "5", "other" to "y")))
    }
}
