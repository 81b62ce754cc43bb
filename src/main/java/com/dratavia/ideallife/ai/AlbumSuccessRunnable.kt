package com.dratavia.ideallife.ai

import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.qrcode.QRCode

/**
 * Decodes the picked image as a QR code; the outcome reaches the activity through AlbumResultCallback.
 */
internal class AlbumSuccessRunnable(private val activity: AiActivity, private val path: String) : Runnable {
    override fun run() {
        QRCode.image(path, CallbackManager.build(AlbumResultCallback(activity)))
    }
}
