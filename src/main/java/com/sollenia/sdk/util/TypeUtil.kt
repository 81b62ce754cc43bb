/*
 * Turns primitive values, strings and byte arrays into bytes, with numbers written little-endian.
 */
package com.sollenia.sdk.util

object TypeUtil {

    /**
     * Int 0x12345678 becomes 78 56 34 12. Short uses two bytes, Long eight, and Boolean one (1 or
     * 0). String gives its UTF-8 bytes, and any other type gives null.
     */
    fun toByteArray(data: Any): ByteArray? = when (data) {
        is Byte -> byteArrayOf(data.toByte())
        is ByteArray -> data
        is String -> data.toByteArray()
        is Boolean -> if (data) byteArrayOf(0x01) else byteArrayOf(0x00)
        is Short -> byteArrayOf((data.toInt() and 0xff).toByte(), (data.toInt() shr 8 and 0xff).toByte())
        is Int -> byteArrayOf(
            (data shr 0 and 0xff).toByte(),
            (data shr 8 and 0xff).toByte(),
            (data shr 16 and 0xff).toByte(),
            (data shr 24 and 0xff).toByte()
        )
        is Long -> byteArrayOf(
            (data shr 0 and 0xff).toByte(),
            (data shr 8 and 0xff).toByte(),
            (data shr 16 and 0xff).toByte(),
            (data shr 24 and 0xff).toByte(),
            (data shr 32 and 0xff).toByte(),
            (data shr 40 and 0xff).toByte(),
            (data shr 48 and 0xff).toByte(),
            (data shr 56 and 0xff).toByte()
        )
        else -> null
    }
    
}
