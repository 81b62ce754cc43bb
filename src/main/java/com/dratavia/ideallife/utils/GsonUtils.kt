package com.dratavia.ideallife.utils

import com.google.gson.Gson

object GsonUtils {
    fun <T> fromJson2(json: String, cls: Class<T>): T = Gson().fromJson(json, cls)
}
