package com.heytap.nearx.tangramconfig.proxy

import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.ConfigEnvironment
import com.heytap.nearx.tangramconfig.a.Converter
import com.heytap.nearx.tangramconfig.a.Typed
import com.heytap.nearx.tangramconfig.anotation.AnnotationParser
import com.heytap.nearx.tangramconfig.api.ConfigInstance
import com.heytap.nearx.tangramconfig.api.ConfigParser
import com.heytap.nearx.tangramconfig.api.EntityAdapter
import com.heytap.nearx.tangramconfig.api.Observable
import com.heytap.nearx.tangramconfig.bean.ConfigEntity
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Builds the proxies of config service interfaces. A method's return type picks the call adapter,
 * the entity type picks the converter, and the parameters' annotations pick the handlers that
 * build the query. Calling the method reads the config through the controller's ConfigInstance and
 * returns the adapted observable of converted entities.
 */
class ProxyManager(private val ctrl: CloudConfigCtrl) {

    private val bound = ConcurrentHashMap<Class<*>, Pair<String, Int>>()
    private val parsers = ConcurrentHashMap<Class<*>, ConfigParser>()
    private val annotationParsers = CopyOnWriteArrayList<AnnotationParser>()
    private val serviceMethods = ConcurrentHashMap<Method, ServiceMethod>()

    val observer = InstanceObserver()

    fun <T> bind(service: Class<T>, configId: String, version: Int) {
        bound[service] = configId to version
    }

    /** The bound id and version, else the class's parser's, else the default parser's. */
    fun configInfo(service: Class<*>): Pair<String, Int> =
        bound[service] ?: (parsers[service] ?: ConfigParser.defaultParser()).configInfo(service)

    fun setParser(parser: ConfigParser, env: ConfigEnvironment, logger: Logger, vararg clazz: Class<*>) {
        clazz.forEach { parsers[it] = parser }
        logger.debug("ProxyManager", "[$env] ${parser.javaClass.name} parses ${clazz.map { it.name }}")
    }

    fun addAnnotationParser(parser: AnnotationParser) {
        annotationParsers.addIfAbsent(parser)
    }

    fun <H> parameterHandler(
        method: Method,
        argIndex: Int,
        type: Type,
        annotations: Array<Annotation>,
        annotation: Annotation
    ): ParamHandler<H>? = annotationParsers.firstNotNullOfOrNull {
        it.parse<H>(method, argIndex, type, annotations, annotation)
    }

    fun <T> create(service: Class<T>): T {
        val (configId, version) = configInfo(service)
        return create(service, configId, version)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>, configId: String, version: Int): T {
        require(service.isInterface) { "config service $service must be an interface" }
        return Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { proxy, method, args ->
            when {
                method.declaringClass != Any::class.java -> serviceMethod(method).invoke(configId, version, args)
                method.name == "equals" -> proxy === args?.get(0)
                method.name == "hashCode" -> System.identityHashCode(proxy)
                else -> "${service.name}($configId)"
            }
        } as T
    }

    private fun serviceMethod(method: Method): ServiceMethod =
        serviceMethods.getOrPut(method) { ServiceMethod(method) }

    /**
     * One method of a config service, with its adapter, converter and parameter handlers.
     */
    @Suppress("UNCHECKED_CAST")
    private inner class ServiceMethod(method: Method) {

        private val adapter = ctrl.getCallAdapter(method.genericReturnType, method.annotations) as EntityAdapter<Any?, Any?>

        /** A List entity type is read row by row, any other type from the first row. */
        private val listElement: Type? = adapter.entityType().let { type ->
            if (type is ParameterizedType && List::class.java.isAssignableFrom(type.rawType as Class<*>)) {
                type.actualTypeArguments[0].let { if (it is WildcardType) it.upperBounds[0] else it }
            } else {
                null
            }
        }

        private val converter: Converter<ConfigEntity, Any?> =
            ctrl.getConverter<ConfigEntity, Any?>(ConfigEntity::class.java, listElement ?: adapter.entityType())!!

        private val handlers: List<ParamHandler<Any?>> = method.genericParameterTypes.mapIndexed { i, type ->
            val annotations = method.parameterAnnotations[i]
            annotations.firstNotNullOfOrNull { ctrl.getMethodAdapter<Any?>(method, i, type, annotations, it) }
                ?: throw IllegalArgumentException("no parameter handler for argument $i of $method")
        }

        fun invoke(configId: String, version: Int, args: Array<out Any?>?): Any? {
            val query = HashMap<String, String>()
            handlers.forEachIndexed { i, handler -> handler.apply(query, args?.get(i)) }
            val columns = ((converter as? Typed)?.encodeQuery(query) ?: query) as Map<String, String>
            // Registers the instance with observer, which then hears of each update of configId.
            ctrl.getInstance(configId, version)
            return adapter.adapt(Observable { action ->
                val emit: (ConfigInstance<*>) -> Unit = { instance -> read(instance, columns)?.let(action) }
                observer.subscribe(configId, emit)
                observer.current(configId)?.let(emit)
            })
        }

        /** The converted rows; null (nothing to hand out) for a single entity with no row. */
        private fun read(instance: ConfigInstance<*>, columns: Map<String, String>): Any? {
            val rows = instance.query(columns) as List<ConfigEntity>
            return if (listElement != null) {
                rows.mapNotNull { converter.convert(it) }
            } else {
                rows.firstOrNull()?.let { converter.convert(it) }
            }
        }
    }

    /**
     * Keeps the newest ConfigInstance of each config id. When it changes, the config's subscribers
     * read it again; changes of older instances of the same id are ignored.
     */
    inner class InstanceObserver {

        private val latest = ConcurrentHashMap<String, ConfigInstance<*>>()
        private val subscribers = ConcurrentHashMap<String, CopyOnWriteArrayList<(ConfigInstance<*>) -> Unit>>()

        fun observe(instance: ConfigInstance<*>) {
            latest[instance.configId] = instance
            instance.changeListener = { changed ->
                if (latest[changed.configId] === changed) {
                    // A change of storage type gets the instance class of the new type first.
                    ctrl.onConfigChecked(ctrl.getConfigTrace(changed.configId).configType, changed.configId, changed.version)
                    current(changed.configId)?.let { instance -> subscribers[changed.configId]?.forEach { it(instance) } }
                }
            }
        }

        internal fun current(configId: String): ConfigInstance<*>? = latest[configId]

        internal fun subscribe(configId: String, subscriber: (ConfigInstance<*>) -> Unit) {
            subscribers.getOrPut(configId) { CopyOnWriteArrayList() }.add(subscriber)
        }
    }
}
