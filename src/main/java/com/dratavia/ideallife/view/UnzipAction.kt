/*
 * Unzips a file for a web page request and reports back to the requesting view. The page's params
 * are normalized by the view and handed to the zip utility, whose callback resolves or rejects by
 * session id.
 */
package com.dratavia.ideallife.view

import com.google.gson.JsonObject
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.LogUtil
import com.sollenia.sdk.util.ZipUtil

/**
 * 解压zip文件
 */
internal class UnzipAction(private val view: BaseWebView, private val body: JsonObject, private val sessionId: Int) : () -> Unit {

    override fun invoke() {
        val params = view.fixJsonObjectParams(body.get("params"))
        // This callback overrides no progress handler, so only the final outcome is sent.
        ZipUtil.unzip(params, CallbackManager.build(object : CallbackManager.Callback {
            override fun onSuccess(result: Any?) {
                LogUtil.i(BaseWebView.TAG, "unzip success " + result)
                view.sendResolveResult(sessionId, result)
            }

            override fun onFailed(code: String, message: String) {
                LogUtil.i(BaseWebView.TAG, "unzip fail code: $code message: $message")
                view.sendRejectResult(sessionId, code, message)
            }
        }))
    }
}
