/*
 * Finishes the login started by BaseWebViewQqLoginAction. Each outcome cancels the timer whose id
 * is in mTencentLoginTimeoutId and answers the request whose id is in mTencentLoginSessionId. It
 * then sets that id back to -1, so the next login is no longer refused as busy.
 */
package com.dratavia.ideallife.view

import com.github.salomonbrys.kotson.jsonObject
import com.sollenia.sdk.manager.TimerManager
import com.sollenia.sdk.util.LogUtil
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONObject

class BaseWebViewQqLoginListener internal constructor(private val action: BaseWebViewQqLoginAction) : IUiListener {

    override fun onComplete(response: Any?) {
        LogUtil.i(BaseWebView.TAG, "qq.auth onComplete $response")
        TimerManager.cancel(action.view.mTencentLoginTimeoutId)
        try {
            // This throws if response is not a JSONObject or lacks either key, and the catch turns
            // that into an ERR_SDK rejection.
            val jsonObject = response as JSONObject
            // For example, {"openid":"A","access_token":"B"} becomes
            // {"openId":"A","accessToken":"B"}.
            val resultObject = jsonObject(
                "openId" to jsonObject.getString("openid"),
                "accessToken" to jsonObject.getString("access_token")
            )
            action.view.sendResolveResult(action.view.mTencentLoginSessionId, resultObject)
        } catch (e: Exception) {
            action.view.sendRejectResult(action.view.mTencentLoginSessionId, "ERR_SDK", e.message ?: "")
        }
        // The reset comes after the try/catch, so it happens on success and on failure alike.
        action.view.mTencentLoginSessionId = -1
    }

    override fun onCancel() {
        LogUtil.i(BaseWebView.TAG, "qq.auth onCancel")
        TimerManager.cancel(action.view.mTencentLoginTimeoutId)
        action.view.sendRejectResult(action.view.mTencentLoginSessionId, "CANCEL", "用户取消")
        action.view.mTencentLoginSessionId = -1
    }

    override fun onError(error: UiError?) {
        LogUtil.i(BaseWebView.TAG, "qq.auth onError $error")
        TimerManager.cancel(action.view.mTencentLoginTimeoutId)
        action.view.sendRejectResult(action.view.mTencentLoginSessionId, "ERR_SDK", error?.errorMessage ?: "")
        action.view.mTencentLoginSessionId = -1
    }
}
