package com.sollenia.sdk.qrcode

/**
 * What a camera scan sends on success; the page gets it as {"type": "QRCODE_CAMERA", "data": text}.
 */
class QRCodeResult(val data: String) {
    val type = "QRCODE_CAMERA"
}
