/*
 * Sends QR code results to the web page via the view and session id of its owning action.
 */
package com.dratavia.ideallife.view

import com.google.gson.Gson
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.LogUtil

/**
 * 二维码回调
 */
class QrcodeCallback internal constructor(private val action: QrcodeAction) : CallbackManager.Callback {

    /**
     * The result is serialized to a JSON string first, so a null result reaches the page as the
     * text null.
     */
    override fun onSuccess(result: Any?) {
        LogUtil.i(BaseWebView.TAG, "qrcode.base64 success " + Gson().toJson(result))
        // 以JSON字符串返回结果
        action.view.sendResolveResult(action.sessionId, Gson().toJson(result))
    }

    override fun onFailed(code: String, message: String) {
        LogUtil.i(BaseWebView.TAG, "qrcode.base64 fail code: $code message: $message")
        action.view.sendRejectResult(action.sessionId, code, message)
    }
}
