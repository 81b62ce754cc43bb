/*
 * Passes the page's "params" string to QRCode.dataUrl and hands the result to a QrcodeCallback
 * built around this action.
 */
package com.dratavia.ideallife.view

import com.google.gson.JsonObject
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.qrcode.QRCode
import com.sollenia.sdk.util.GsonUtil

/**
 * 识别 dataUrl / base64 图片中的二维码
 */
internal class QrcodeAction(val view: BaseWebView, val body: JsonObject, val sessionId: Int) : () -> Unit {

    override fun invoke() {
        QRCode.dataUrl(GsonUtil.getString(body["params"]), CallbackManager.build(QrcodeCallback(this)))
    }
}
