/*
 * Handles a page request to find a QR code in an image file. The value of "params" is passed to
 * QRCode.image together with a callback object built around this action.
 */
package com.dratavia.ideallife.view

import com.google.gson.JsonObject
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.qrcode.QRCode
import com.sollenia.sdk.util.GsonUtil

internal class BaseWebViewQrcodeImageAction(
    val view: BaseWebView,
    val body: JsonObject,
    val sessionId: Int
) : () -> Unit {

    /**
     * The callback gets this action, and view and sessionId are public vals on it.
     */
    override fun invoke() {
        // The "params" value is the image's file path.
        QRCode.image(GsonUtil.getString(body["params"]), CallbackManager.build(BaseWebViewQrcodeImageCallback(this)))
    }
}
