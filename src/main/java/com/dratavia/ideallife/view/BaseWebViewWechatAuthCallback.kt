/*
 * Returns the WeChat auth outcome to the page. Success resolves and failure rejects the action's
 * sessionId, and each is logged first.
 */
package com.dratavia.ideallife.view

import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.LogUtil

class BaseWebViewWechatAuthCallback internal constructor(
    private val action: BaseWebViewWechatAuthAction
) : CallbackManager.Callback {

    override fun onSuccess(result: Any?) {
        LogUtil.i(BaseWebView.TAG, "wechat.auth success $result")
        // The result is passed on as it is; the log uses its toString form rather than Gson.
        action.view.sendResolveResult(action.sessionId, result)
    }

    override fun onFailed(code: String, message: String) {
        LogUtil.i(BaseWebView.TAG, "wechat.auth fail code: $code message: $message")
        action.view.sendRejectResult(action.sessionId, code, message)
    }
}
