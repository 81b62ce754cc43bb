/*
 * Reads typed values from Gson elements, returning the caller's default when the element is a null
 * reference or JSON null. Other values go through Gson's as* conversion. A mismatched element,
 * such as an object read as a string, therefore throws rather than falling back.
 */
package com.sollenia.sdk.util

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

object GsonUtil {

    fun getBoolean(element: JsonElement?, defValue: Boolean = false) =
        element?.run { if (isJsonNull) defValue else asBoolean }?: defValue

    fun getString(element: JsonElement?, defValue: String = "") =
        element?.run { if (isJsonNull) defValue else asString }?: defValue

    /**
     * Numeric defaults are -1, the string default is empty, and the object and array defaults are
     * null.
     */
    fun getInt(element: JsonElement?, defValue: Int = -1) =
        element?.run { if (isJsonNull) defValue else asInt }?: defValue

    fun getFloat(element: JsonElement?, defValue: Float = -1f) =
        element?.run { if (isJsonNull) defValue else asFloat }?: defValue

    fun getDouble(element: JsonElement?, defValue: Double = -1.0) =
        element?.run { if (isJsonNull) defValue else asDouble }?: defValue

    fun getJsonObject(element: JsonElement?, defValue: JsonObject? = null) =
        element?.run { if (isJsonNull) defValue else asJsonObject }?: defValue

    fun getJsonArray(element: JsonElement?, defValue: JsonArray? = null) =
        element?.run { if (isJsonNull) defValue else asJsonArray }?: defValue

}
