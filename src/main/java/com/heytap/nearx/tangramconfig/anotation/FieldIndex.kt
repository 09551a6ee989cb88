package com.heytap.nearx.tangramconfig.anotation

/**
 * The stored column (data1..data100) a field of a config entity is read from.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class FieldIndex(val index: Int)
