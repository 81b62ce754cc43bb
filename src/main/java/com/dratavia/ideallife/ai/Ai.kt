/*
 * Starts AiActivity with the callback id and a type read from params, using QRCODE_CAMERA only
 * when params is null.
 */
package com.dratavia.ideallife.ai

import android.content.Context
import android.content.Intent

import com.google.gson.JsonObject
import com.sollenia.sdk.util.GsonUtil

object Ai {
    fun start(context: Context, params: JsonObject?, callbackId: Int) {
        val type = if (params != null) GsonUtil.getString(params.get("type")) else "QRCODE_CAMERA"
        context.startActivity(
            Intent(context, AiActivity::class.java)
                .putExtra("EXTRA_TYPE", type)
                .putExtra("EXTRA_CALLBACK_ID", callbackId)
        )
    }
}
