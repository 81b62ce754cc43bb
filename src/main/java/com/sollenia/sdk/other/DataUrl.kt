/*
 * Splits a base64 data URL into its media type and decoded bytes, and maps a few image types to a
 * file suffix. The constructor is private, so instances come only from parse and always hold a
 * non-empty format and non-empty data.
 */
package com.sollenia.sdk.other

import android.util.Base64

class DataUrl private constructor(val format: String, val data:ByteArray) {

    companion object {
        // Parses "data:<format>;base64,<payload>"; returns null when malformed.
        fun parse(str:String): DataUrl? {
            if(str.length == 0) return null
            if (!str.startsWith("data:", true)) return null
            try {
                // A string containing the separator twice splits into three parts and is rejected.
                val parts = str.split(";base64,")
                if (parts.size != 2) return null

                val format = parts[0].replace("data:","")
                // Invalid base64 throws here, and the catch below turns that into null.
                val data = Base64.decode(parts[1], Base64.NO_WRAP)

                if(format.length <= 0 || data.isEmpty()) return null

                return DataUrl(format, data)
            } catch (e: Exception) {
            }
            return null
        }
    }

    /**
     * For example, a format of " IMAGE/JPEG " gives ".jpg", and any unlisted type gives an empty
     * string.
     */
    val suffix:String
        get() = when(format.toLowerCase().trim()) {
            "image/gif" -> ".gif"
            "image/png" -> ".png"
            "image/jpg", "image/jpeg" -> ".jpg"
            else -> ""
        }
}
