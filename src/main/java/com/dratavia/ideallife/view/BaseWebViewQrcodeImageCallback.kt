/*
 * Returns the QRCode.image outcome to the page. Success resolves and failure rejects the request
 * with the action's sessionId, and each is logged first.
 */
package com.dratavia.ideallife.view

import com.google.gson.Gson
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.LogUtil

class BaseWebViewQrcodeImageCallback internal constructor(
    private val action: BaseWebViewQrcodeImageAction
) : CallbackManager.Callback {

    override fun onSuccess(result: Any?) {
        LogUtil.i(BaseWebView.TAG, "qrcode.image success ${Gson().toJson(result)}")
        // QRCode.image answers with the decoded text, which goes to the page as JSON.
        action.view.sendResolveResult(action.sessionId, Gson().toJsonTree(result))
    }

    /**
     * The SDK's failure code and message reach the page unchanged.
     */
    override fun onFailed(code: String, message: String) {
        LogUtil.i(BaseWebView.TAG, "qrcode.image fail code: $code message: $message")
        action.view.sendRejectResult(action.sessionId, code, message)
    }
}
