/*
 * Supplies the built-in EntityAdapter.Factory. For a service method returning Observable<X>, the
 * adapter reports X as the entity type and hands the source observable back unchanged. Any other
 * return type gets null, meaning this factory does not handle it.
 */
package com.heytap.nearx.tangramconfig.impl

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.EntityAdapter
import com.heytap.nearx.tangramconfig.api.Observable
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

/**
 * The built-in adapter factory: a method returning Observable<X> gets the observable of X itself.
 */
object DefaultEntityAdapterFactory {

    private val factory = object : EntityAdapter.Factory {
        override fun get(returnType: Type, annotations: Array<Annotation>, ctrl: CloudConfigCtrl): EntityAdapter<*, *>? {
            // A raw Observable with no type argument is not a ParameterizedType, so it is rejected
            // as well.
            if (returnType !is ParameterizedType || returnType.rawType != Observable::class.java) {
                return null
            }
            // Kotlin declares Observable<List<E>> as Observable<? extends List<E>> where it can.
            val arg = returnType.actualTypeArguments[0]
            // For Observable<? extends List<Foo>>, the upper bound List<Foo> becomes the entity
            // type; a plain argument is used as it is.
            val entityType = if (arg is WildcardType) arg.upperBounds[0] else arg
            return object : EntityAdapter<Any?, Observable<Any?>> {
                override fun entityType(): Type = entityType
                override fun adapt(source: Observable<Any?>): Observable<Any?> = source
            }
        }
    }

    /**
     * Every call returns the same stateless factory instance.
     */
    @JvmStatic
    fun create(): EntityAdapter.Factory = factory
}
