// Stands in for the OkHttp fork's Request (com.heytap.nearx.okhttp3, an OkHttp 3.x fork that can't be
// had). Called members only. Like the fork, it has public url field beside url(), and the builder's
// domain/ip pair: the request is for domain (URL host when null) and connects to ip (DNS when null).
// Every request carries a RequestAttachInfo tag (one is added when none is given); newBuilder() copies
// the tags, so a request and its follow-ups share one attach info. Only GET: no caller sends a body.
package com.heytap.nearx.okhttp3

import com.heytap.common.bean.RequestAttachInfo

class Request internal constructor(builder: Builder) {
    @JvmField
    val url: HttpUrl = checkNotNull(builder.url) { "url == null" }
    private val method: String = builder.method
    private val headers: Headers = Headers(builder.headers.build())
    internal val domain: String? = builder.domain
    internal val ip: String? = builder.ip
    private val tags: Map<Class<*>, Any> = LinkedHashMap(builder.tags).apply {
        putIfAbsent(RequestAttachInfo::class.java, RequestAttachInfo())
    }

    /** True when the request went out in QUIC 0-RTT data; never without a QUIC stack. */
    val isZeroRtt: Boolean = false

    fun url(): HttpUrl = url

    fun method(): String = method

    fun headers(): Headers = headers

    fun header(name: String): String? = headers[name]

    fun <T> tag(type: Class<out T>): T? = type.cast(tags[type])

    fun networkType(): NetType = NetType.DEFAULT

    fun newBuilder(): Builder = Builder(this)

    class Builder() {
        internal var url: HttpUrl? = null
        internal var method = "GET"
        internal var headers = okhttp3.Headers.Builder()
        internal var domain: String? = null
        internal var ip: String? = null
        internal val tags = LinkedHashMap<Class<*>, Any>()

        internal constructor(request: Request) : this() {
            url = request.url
            method = request.method
            headers = request.headers.delegate.newBuilder()
            domain = request.domain
            ip = request.ip
            tags.putAll(request.tags)
        }

        fun url(url: HttpUrl) = apply { this.url = url }

        fun url(url: String) = url(requireNotNull(HttpUrl.parse(url)) { "unexpected url: $url" })

        fun headers(headers: Headers) = apply { this.headers = headers.delegate.newBuilder() }

        fun header(name: String, value: String) = apply { headers[name] = value }

        fun removeHeader(name: String) = apply { headers.removeAll(name) }

        fun domain(domain: String?) = apply { this.domain = domain }

        fun ip(ip: String?) = apply { this.ip = ip }

        fun <T> tag(type: Class<in T>, tag: T?) = apply {
            if (tag == null) tags.remove(type) else tags[type] = tag as Any
        }

        fun build(): Request = Request(this)
    }
}
