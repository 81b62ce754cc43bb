/*
 * Parses JSON into a class with a new Gson instance on each call; malformed input throws Gson's
 * parse exception.
 */
package com.dratavia.ideallife.utils

import com.google.gson.Gson

object GsonUtils {
    fun <T> fromJson(json: String, cls: Class<T>): T = Gson().fromJson(json, cls)
}
