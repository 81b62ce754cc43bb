/*
 * Carries out the page's http.get and http.post requests through the shared OkHttpHelper. This one
 * object serves as the action and also as OkHttp's Callback, so the response comes back to the
 * same sessionId.
 */
package com.dratavia.ideallife.view

import com.google.gson.JsonObject
import com.dratavia.ideallife.helper.OkHttpHelper
import com.sollenia.sdk.util.GsonUtil
import com.sollenia.sdk.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * http.get / http.post: params {url, params}; GET sends params as the query, POST as the JSON body.
 * The page gets the response body as text, like http.upload.
 */
internal class HttpAction(private val view: BaseWebView, private val body: JsonObject, private val sessionId: Int, private val post: Boolean) : () -> Unit, Callback {

    /**
     * A missing params object gives a null url and null data, and they are passed on as they are.
     */
    override fun invoke() {
        val params = GsonUtil.getJsonObject(body["params"])
        val url = GsonUtil.getString(params?.get("url"))
        val data = GsonUtil.getJsonObject(params?.get("params"))
        if (post) {
            OkHttpHelper.getDefault().post(url, data, this)
        } else {
            // LinkedHashMap keeps the page's key order in the query string. Each JSON value is
            // turned into a string with GsonUtil.getString.
            val query = data?.entrySet()?.associateTo(LinkedHashMap()) { it.key to GsonUtil.getString(it.value) }
            OkHttpHelper.getDefault().get(url, query, this)
        }
    }

    /**
     * A network-level failure. The page gets ERR_NETWORK with an empty message.
     */
    override fun onFailure(call: Call, e: IOException) {
        LogUtil.i(BaseWebView.TAG, "http fail ${e.message}")
        view.sendRejectResult(sessionId, "ERR_NETWORK", "")
    }

    /**
     * The body text is resolved whatever the HTTP status is. A missing body makes !! throw, which
     * is answered as ERR_SYSTEM with the exception message.
     */
    override fun onResponse(call: Call, response: Response) {
        try {
            view.sendResolveResult(sessionId, response.body()!!.string())
        } catch (e: Exception) {
            view.sendRejectResult(sessionId, "ERR_SYSTEM", e.message.toString())
        }
    }
}
