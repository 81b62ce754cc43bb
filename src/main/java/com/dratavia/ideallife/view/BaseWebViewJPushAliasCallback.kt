/*
 * Returns the JPushHelper.alias outcome to the page. Success resolves and failure rejects the
 * action's sessionId, and each is logged first.
 */
package com.dratavia.ideallife.view

import com.google.gson.Gson
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.LogUtil

class BaseWebViewJPushAliasCallback internal constructor(
    private val action: BaseWebViewJPushAliasAction
) : CallbackManager.Callback {

    override fun onSuccess(result: Any?) {
        LogUtil.i(BaseWebView.TAG, "JPushHelper.alias success ${Gson().toJson(result)}")
        // The result is sent in its string form, so a null result arrives as the text "null".
        action.view.sendResolveResult(action.sessionId, "$result")
    }

    override fun onFailed(code: String, message: String) {
        LogUtil.i(BaseWebView.TAG, "JPushHelper.alias fail code: $code message: $message")
        action.view.sendRejectResult(action.sessionId, code, message)
    }
}
