/*
 * Returns the QRCode.camera outcome to the page. Success resolves and failure rejects the action's
 * sessionId, and each is logged first.
 */
package com.dratavia.ideallife.view

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.LogUtil

class BaseWebViewQrcodeCameraCallback internal constructor(
    private val action: BaseWebViewQrcodeCameraAction
) : CallbackManager.Callback {

    override fun onSuccess(result: Any?) {
        LogUtil.i(BaseWebView.TAG, "qrcode.camera success ${Gson().toJson(result)}")
        // The SDK result is serialized and parsed back into a Gson JsonObject, so the page
        // receives its fields as a JSON object.
        action.view.sendResolveResult(
            action.sessionId,
            Gson().fromJson(Gson().toJson(result), JsonObject::class.java)
        )
    }

    override fun onFailed(code: String, message: String) {
        LogUtil.i(BaseWebView.TAG, "qrcode.camera fail code: $code message: $message")
        action.view.sendRejectResult(action.sessionId, code, message)
    }
}
