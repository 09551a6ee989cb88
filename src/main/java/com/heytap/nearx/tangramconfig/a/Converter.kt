package com.heytap.nearx.tangramconfig.a

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import java.lang.reflect.Type

/**
 * Turns a stored value (In) into the value a config service hands out (Out).
 */
interface Converter<In, Out> {

    fun convert(value: In): Out

    /**
     * Makes converters for the controller; the controller asks its factories in order and takes
     * the first non-null converter.
     */
    abstract class Factory {
        /** Converts nothing: null means "not handled by this factory". */
        open fun <In, Out> createConverter(ctrl: CloudConfigCtrl, inType: Type, outType: Type): Converter<In, Out>? = null
    }

    /** A converter's own default adapter. */
    abstract class DefaultAdapter
}
