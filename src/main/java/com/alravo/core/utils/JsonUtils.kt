package com.alravo.core.utils

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

private val gson = Gson()

/**
 * Reads fields of a JSON object, with null, 0 or false where a field is absent or null.
 */
object JsonUtils {
    // A JSON null counts as absent, so {"a":null} reads as null, 0 or false, just like a missing
    // key.
    private fun value(json: JsonObject, key: String): JsonElement? =
        json.get(key)?.takeUnless { it.isJsonNull }

    @JvmStatic
    fun getString(json: JsonObject, key: String): String? = value(json, key)?.asString

    // A string such as "12" reads as 12. A value of the wrong kind, such as an object, throws
    // instead of giving 0.
    @JvmStatic
    fun getInt(json: JsonObject, key: String): Int = value(json, key)?.asInt ?: 0

    @JvmStatic
    fun getLong(json: JsonObject, key: String): Long = value(json, key)?.asLong ?: 0

    @JvmStatic
    fun getBoolean(json: JsonObject, key: String): Boolean = value(json, key)?.asBoolean ?: false

    @JvmStatic
    fun getJsonArray(json: JsonObject, key: String): JsonArray? =
        value(json, key)?.takeIf { it.isJsonArray }?.asJsonArray

    @JvmStatic
    fun parseJson(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    @JvmStatic
    fun toJson(obj: Any): String? = gson.toJson(obj)
}

object GsonUtils {
    /**
     * Each element of the array as a T; an absent array gives an empty list.
     */
    @JvmStatic
    fun <T> parseList(array: JsonArray?, clazz: Class<T>): List<T> =
        array?.map { gson.fromJson(it, clazz) } ?: emptyList()
}
