package com.heytap.nearx.tangramconfig.api

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import java.lang.reflect.Type

/**
 * Adapts the observable a config service method reads (of R, the entityType) into the method's
 * return type T.
 */
interface EntityAdapter<R, T> {

    /** What the stored entities are converted into: an entity class, or a List of one. */
    fun entityType(): Type

    fun adapt(source: Observable<R>): T

    interface Factory {
        /** The adapter for a method's return type, or null when this factory does not handle it. */
        fun get(returnType: Type, annotations: Array<Annotation>, ctrl: CloudConfigCtrl): EntityAdapter<*, *>?
    }
}
