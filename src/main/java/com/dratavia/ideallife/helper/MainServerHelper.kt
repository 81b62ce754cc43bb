/*
 * Checks a server reply and either returns its JSON or reports the failure to the callback named
 * by callbackId and returns null. An empty body, a non-zero code and unparsable JSON each end in
 * CallbackManager.fail with their own error name.
 */
package com.dratavia.ideallife.helper

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sollenia.sdk.manager.CallbackManager

import java.io.IOException

import okhttp3.Response

object MainServerHelper {

    @Throws(IOException::class)
    fun assertResponse(response: Response, callbackId: Int = -1): JsonObject? {
        val responseBody = response.body()?.string()
        if (responseBody == null || responseBody.isEmpty()) {
            CallbackManager.fail(callbackId, "ERR_SERVER_EMPTY")
            return null
        }
        try {
            val json = Gson().fromJson<JsonObject>(responseBody!!)
            // A reply without code counts as success, while {"code":"401","msg":"x"} fails as
            // ERR_SERVER_CODE_401 with message x.
            val code = json.get("code")?.asString ?: "0"
            if (code == "0") return json
            else CallbackManager.fail(callbackId, "ERR_SERVER_CODE_$code", json.get("msg")?.asString
                    ?: "")
        } catch (e: Exception) {
            CallbackManager.fail(callbackId, "ERR_SERVER_FORMAT", e.message ?: "")
        }
        return null
    }
}
