/*
 * Returns the Ai.start outcome to the page. Success resolves and failure rejects the request with
 * the action's sessionId, and each is logged first.
 */
package com.dratavia.ideallife.view

import com.google.gson.Gson
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.LogUtil

class BaseWebViewAiQrcodeCallback internal constructor(
    private val action: BaseWebViewAiQrcodeAction
) : CallbackManager.Callback {

    override fun onSuccess(result: Any?) {
        LogUtil.i(BaseWebView.TAG, "ai.qrcode success ${Gson().toJson(result)}")
        // The result goes to the page unchanged; Gson is used only to build the log text.
        action.view.sendResolveResult(action.sessionId, result)
    }

    override fun onFailed(code: String, message: String) {
        LogUtil.i(BaseWebView.TAG, "ai.qrcode fail code: $code message: $message")
        action.view.sendRejectResult(action.sessionId, code, message)
    }
}
