/*
 * Turns a ConfigEntity row of string columns into a value of a requested target type, and rewrites
 * query maps from field names to column keys. The companion factory returns an EntityConverter
 * when the input type is ConfigEntity and otherwise defers to the base factory. convert parses
 * data1 directly for String and primitive targets. Any other target is built by reflection, with
 * each FieldIndex-annotated field filled from the column of that index through parseValue.
 * encodeQueryMap reads the same annotations in the other direction, so a field's FieldIndex sets
 * both which column it is read from and which key it is queried under.
 */
package com.heytap.nearx.tangramconfig.g

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.a.Converter
import com.heytap.nearx.tangramconfig.a.Typed
import com.heytap.nearx.tangramconfig.anotation.FieldIndex
import com.heytap.nearx.tangramconfig.bean.ConfigEntity
import com.heytap.nearx.tangramconfig.util.LogUtil
import java.lang.annotation.Annotation
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * The type property picks the branch in convert and is the class whose declared fields are scanned
 * in convertEntity and encodeQueryMap.
 */
class EntityConverter<T>(
    private val type: Type, private val annotations: Array<Annotation>, private val ctrl: CloudConfigCtrl
) : Converter<ConfigEntity, T?>,
    Typed {


    companion object Factories {

        /**
         * Anonymous subclass with no overrides, so it behaves exactly like the base
         * DefaultAdapter.
         */
        @JvmStatic
        val defaultAdapter: Converter.DefaultAdapter = object : Converter.DefaultAdapter() {}

        @JvmStatic
        val factory: Converter.Factory =
            object : Converter.Factory() {
                override fun <In, Out> createConverter(
                    ctrl: CloudConfigCtrl, inType: Type, outType: Type
                ): Converter<In, Out>? {
                    // Matches only when inType equals the ConfigEntity class itself, not a
                    // subclass. For example, outType int yields an EntityConverter whose target is
                    // int. The cast is unchecked because the type parameters are erased.
                    return if (inType == ConfigEntity::class.java) {
                        EntityConverter<Any>(outType, emptyArray(), ctrl) as Converter<In, Out>
                    } else {
                        // Any other input type gets whatever the base factory produces for it.
                        super.createConverter(ctrl, inType, outType)
                    }
                }
            }
    }


    /**
     * The generic cast does not check key or value types. A value that is not a Map throws
     * ClassCastException here, before encodeQueryMap's try block.
     */
    override fun encodeQuery(value: Any): Any {
        return encodeQueryMap(value as Map<String, String>)
    }

    @Suppress("UNCHECKED_CAST")
    override fun convert(value: ConfigEntity): T? {
        // Branches compare Class objects, so only primitive classes such as int match. A boxed
        // java.lang.Integer target falls to else and is treated as an entity class. For an int
        // target, data1 "42" gives 42 and "abc" gives null.
        return when (type) {
            String::class.java -> value.data1 as T?
            Short::class.javaPrimitiveType -> value.data1.toShortOrNull() as T?
            Int::class.javaPrimitiveType -> value.data1.toIntOrNull() as T?
            Long::class.javaPrimitiveType -> value.data1.toLongOrNull() as T?
            Float::class.javaPrimitiveType -> value.data1.toFloatOrNull() as T?
            Double::class.javaPrimitiveType -> value.data1.toDoubleOrNull() as T?
            Boolean::class.javaPrimitiveType -> value.data1.toBoolean() as T?
            else -> convertEntity(value)
        }
    }


    // Creates an instance of the target class and fills every field annotated with FieldIndex
    // from the data column of the same index.
    private fun convertEntity(entity: ConfigEntity): T? {
        return try {
            // A Type that is not a Class, or a class without an accessible no-arg constructor,
            // throws here. The catch below turns that into a logged null.
            val targetObj: T = (type as Class<T>).newInstance() ?: return null
            // apply makes the new instance the receiver, so field.set(this, ...) writes into it
            // and the filled object is the try's result.
            targetObj.apply {
                (type as Class<T>).declaredFields.forEach { field ->
                    val annotation = field.getAnnotation(FieldIndex::class.java)
                    // A field without FieldIndex has a null annotation. It lands in else like an
                    // index outside 1..100, and is left unset.
                    val value = when (annotation?.index) {
                        // Example: a field count of type int with FieldIndex(3) and data3 "7" is
                        // parsed to 7 and set.
                        1 -> parseValue(entity.data1, field.type)
                        2 -> parseValue(entity.data2, field.type)
                        3 -> parseValue(entity.data3, field.type)
                        4 -> parseValue(entity.data4, field.type)
                        5 -> parseValue(entity.data5, field.type)
                        6 -> parseValue(entity.data6, field.type)
                        7 -> parseValue(entity.data7, field.type)
                        8 -> parseValue(entity.data8, field.type)
                        9 -> parseValue(entity.data9, field.type)
                        10 -> parseValue(entity.data10, field.type)
                        11 -> parseValue(entity.data11, field.type)
                        12 -> parseValue(entity.data12, field.type)
                        13 -> parseValue(entity.data13, field.type)
                        14 -> parseValue(entity.data14, field.type)
                        15 -> parseValue(entity.data15, field.type)
                        16 -> parseValue(entity.data16, field.type)
                        17 -> parseValue(entity.data17, field.type)
                        18 -> parseValue(entity.data18, field.type)
                        19 -> parseValue(entity.data19, field.type)
                        20 -> parseValue(entity.data20, field.type)
                        21 -> parseValue(entity.data21, field.type)
                        22 -> parseValue(entity.data22, field.type)
                        23 -> parseValue(entity.data23, field.type)
                        24 -> parseValue(entity.data24, field.type)
                        25 -> parseValue(entity.data25, field.type)
                        26 -> parseValue(entity.data26, field.type)
                        27 -> parseValue(entity.data27, field.type)
                        28 -> parseValue(entity.data28, field.type)
                        29 -> parseValue(entity.data29, field.type)
                        30 -> parseValue(entity.data30, field.type)
                        31 -> parseValue(entity.data31, field.type)
                        32 -> parseValue(entity.data32, field.type)
                        33 -> parseValue(entity.data33, field.type)
                        34 -> parseValue(entity.data34, field.type)
                        35 -> parseValue(entity.data35, field.type)
                        36 -> parseValue(entity.data36, field.type)
                        37 -> parseValue(entity.data37, field.type)
                        38 -> parseValue(entity.data38, field.type)
                        39 -> parseValue(entity.data39, field.type)
                        40 -> parseValue(entity.data40, field.type)
                        41 -> parseValue(entity.data41, field.type)
                        42 -> parseValue(entity.data42, field.type)
                        43 -> parseValue(entity.data43, field.type)
                        44 -> parseValue(entity.data44, field.type)
                        45 -> parseValue(entity.data45, field.type)
                        46 -> parseValue(entity.data46, field.type)
                        47 -> parseValue(entity.data47, field.type)
                        48 -> parseValue(entity.data48, field.type)
                        49 -> parseValue(entity.data49, field.type)
                        50 -> parseValue(entity.data50, field.type)
                        51 -> parseValue(entity.data51, field.type)
                        52 -> parseValue(entity.data52, field.type)
                        53 -> parseValue(entity.data53, field.type)
                        54 -> parseValue(entity.data54, field.type)
                        55 -> parseValue(entity.data55, field.type)
                        56 -> parseValue(entity.data56, field.type)
                        57 -> parseValue(entity.data57, field.type)
                        58 -> parseValue(entity.data58, field.type)
                        59 -> parseValue(entity.data59, field.type)
                        60 -> parseValue(entity.data60, field.type)
                        61 -> parseValue(entity.data61, field.type)
                        62 -> parseValue(entity.data62, field.type)
                        63 -> parseValue(entity.data63, field.type)
                        64 -> parseValue(entity.data64, field.type)
                        65 -> parseValue(entity.data65, field.type)
                        66 -> parseValue(entity.data66, field.type)
                        67 -> parseValue(entity.data67, field.type)
                        68 -> parseValue(entity.data68, field.type)
                        69 -> parseValue(entity.data69, field.type)
                        70 -> parseValue(entity.data70, field.type)
                        71 -> parseValue(entity.data71, field.type)
                        72 -> parseValue(entity.data72, field.type)
                        73 -> parseValue(entity.data73, field.type)
                        74 -> parseValue(entity.data74, field.type)
                        75 -> parseValue(entity.data75, field.type)
                        76 -> parseValue(entity.data76, field.type)
                        77 -> parseValue(entity.data77, field.type)
                        78 -> parseValue(entity.data78, field.type)
                        79 -> parseValue(entity.data79, field.type)
                        80 -> parseValue(entity.data80, field.type)
                        81 -> parseValue(entity.data81, field.type)
                        82 -> parseValue(entity.data82, field.type)
                        83 -> parseValue(entity.data83, field.type)
                        84 -> parseValue(entity.data84, field.type)
                        85 -> parseValue(entity.data85, field.type)
                        86 -> parseValue(entity.data86, field.type)
                        87 -> parseValue(entity.data87, field.type)
                        88 -> parseValue(entity.data88, field.type)
                        89 -> parseValue(entity.data89, field.type)
                        90 -> parseValue(entity.data90, field.type)
                        91 -> parseValue(entity.data91, field.type)
                        92 -> parseValue(entity.data92, field.type)
                        93 -> parseValue(entity.data93, field.type)
                        94 -> parseValue(entity.data94, field.type)
                        95 -> parseValue(entity.data95, field.type)
                        96 -> parseValue(entity.data96, field.type)
                        97 -> parseValue(entity.data97, field.type)
                        98 -> parseValue(entity.data98, field.type)
                        99 -> parseValue(entity.data99, field.type)
                        100 -> parseValue(entity.data100, field.type)
                        else -> null
                    }
                    // A null result skips the field, so it keeps its constructor default. This
                    // happens for unparsable numbers and for field types parseValue does not
                    // handle, such as boxed Integer or List.
                    if (value != null) {
                        // Needed so private fields can be written through reflection.
                        field.isAccessible = true
                        field.set(this, value)
                    }
                }
            }
        } catch (e: Exception) {
            // Any reflection or parsing exception is logged at debug level with a fixed tag, and
            // the whole conversion returns null rather than a partly filled object.
            LogUtil.d("EntityConverterImpl", e.message ?: "convertToObjError", e)
            null
        }
    }


    // Maps query keys given as field names to the "data<index>" column keys of their FieldIndex.
    @Suppress("UNCHECKED_CAST")
    fun encodeQueryMap(value: Map<String, String>): Map<String, String> {
        try {
            // Object is assignable from every reference class but not from primitive classes. This
            // branch therefore runs only for non-String, non-primitive classes.
            if (Object::class.java.isAssignableFrom(type as Class<*>) && type != String::class.java) {
                // Holds only translated keys. Query entries whose key names no field, or whose
                // field lacks FieldIndex, are dropped.
                val targetMap = ConcurrentHashMap<String, String>()
                (type as Class<T>).declaredFields
                    .filter { value.containsKey(it.name) }
                    .forEach { field ->
                        (field.getAnnotation(FieldIndex::class.java))?.index?.let {
                            // Example: the query {name=abc} with a field name annotated
                            // FieldIndex(2) becomes {data2=abc}. If two fields share an index, the
                            // one visited later overwrites the earlier. toString turns a null
                            // value into the text "null".
                            targetMap["data$it"] = value[field.name].toString()
                        }
                    }

                // The translated map replaces the caller's map entirely, so it can be empty when
                // no keys match.
                return targetMap
            }
        } catch (e: Exception) {
            // Reflection failures are logged and execution falls through to return the
            // untranslated map.
            LogUtil.d("EntityConverterImpl", e.message ?: "convertQueryError", e)
        }

        // Reached for String, primitive and non-Class targets, or after an exception, so the
        // caller gets back its original keys.
        return value
    }

    // Parses a raw column string into String or a primitive type; null for any other type.
    private fun parseValue(value: String, type: Type): Any? {
        // Follows the same rules as convert. field.type is always a Class, so boxed types,
        // collections and nested objects reach else and come back null.
        return when (type) {
            String::class.java -> value
            Short::class.javaPrimitiveType -> value.toShortOrNull()
            Int::class.javaPrimitiveType -> value.toIntOrNull()
            Long::class.javaPrimitiveType -> value.toLongOrNull()
            Float::class.javaPrimitiveType -> value.toFloatOrNull()
            Double::class.javaPrimitiveType -> value.toDoubleOrNull()
            // toBoolean is true only for "true" in any letter case and false for everything else,
            // so this branch never yields null and always sets the field.
            Boolean::class.javaPrimitiveType -> value.toBoolean()
            else -> null
        }


    }
}
