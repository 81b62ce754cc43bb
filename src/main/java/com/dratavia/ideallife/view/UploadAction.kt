/*
 * Uploads a file for a web page request via the default HTTP helper and reports to the requesting
 * view. The view normalizes the params first; the callback then resolves or rejects with the
 * construction-time session id.
 */
package com.dratavia.ideallife.view

import com.google.gson.JsonObject
import com.dratavia.ideallife.helper.OkHttpHelper
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.LogUtil

/**
 * 上传文件
 */
internal class UploadAction(private val view: BaseWebView, private val body: JsonObject, private val sessionId: Int) : () -> Unit {

    override fun invoke() {
        val params = view.fixJsonObjectParams(body.get("params"))
        // Only success and failure are overridden, so the page gets no progress updates from here.
        OkHttpHelper.getDefault().upload(params, CallbackManager.build(object : CallbackManager.Callback {
            override fun onSuccess(result: Any?) {
                LogUtil.i(BaseWebView.TAG, "http.upload success " + result)
                view.sendResolveResult(sessionId, result)
            }

            override fun onFailed(code: String, message: String) {
                LogUtil.i(BaseWebView.TAG, "http.upload fail code: $code message: $message")
                view.sendRejectResult(sessionId, code, message)
            }
        }))
    }
}
