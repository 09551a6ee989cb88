package com.heytap.common.bean

import com.heytap.ipswitcher.sort.AddressSorter
import okhttp3.httpdns.IpInfo

/**
 * What a lookup gives: the address records, how long they may be kept (ttl, seconds) and the
 * sorter that ordered them, if any. The record list is mutable, so interceptors may reorder it in
 * place.
 */
class DnsResult private constructor(builder: Builder) {

    val ttl: Int = builder.ttl

    val classifier: AddressSorter? = builder.classifier

    private val addresses: MutableList<IpInfo> = builder.addresses

    fun ipInfoList(): List<IpInfo> = addresses

    fun newBuilder(): Builder = Builder(this)

    class Builder() {
        internal var ttl = 0
        internal var classifier: AddressSorter? = null
        internal var addresses: MutableList<IpInfo> = ArrayList()

        internal constructor(result: DnsResult) : this() {
            ttl = result.ttl
            classifier = result.classifier
            addresses = ArrayList(result.addresses)
        }

        fun ttl(ttl: Int) = apply { this.ttl = ttl }

        fun classifier(classifier: AddressSorter) = apply { this.classifier = classifier }

        fun addresses(addresses: List<IpInfo>) = apply { this.addresses = ArrayList(addresses) }

        fun build() = DnsResult(this)
    }
}
