/*
 * Calls QRCode.camera for one page request, with a callback that holds this action; view.mActivity
 * must be set, or !! throws.
 */
package com.dratavia.ideallife.view

import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.qrcode.QRCode

internal class BaseWebViewQrcodeCameraAction(
    val view: BaseWebView,
    val sessionId: Int
) : () -> Unit {

    override fun invoke() {
        QRCode.camera(view.mActivity!!, CallbackManager.build(BaseWebViewQrcodeCameraCallback(this)))
    }
}
