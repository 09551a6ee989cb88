package com.heytap.nearx.tangramconfig.anotation

import com.heytap.nearx.tangramconfig.proxy.ParamHandler
import java.lang.reflect.Method
import java.lang.reflect.Type

/**
 * Reads the annotations on a config service method's parameters. It returns the handler that puts
 * the argument into the query, or null for an annotation it does not know.
 */
interface AnnotationParser {
    fun <H> parse(
        method: Method,
        argIndex: Int,
        type: Type,
        annotations: Array<Annotation>,
        annotation: Annotation
    ): ParamHandler<H>?
}
