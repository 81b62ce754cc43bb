package com.sollenia.sdk.qrcode

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.sollenia.sdk.other.DataUrl

/**
 * Decodes codes with zxing; every call returns the decoded text, or "" when nothing is found.
 */
object QRCodeService {

    /**
     * type 1 looks for QR codes only, any other type for every format zxing knows. The luminance
     * buffer is dataWidth x dataHeight, and only the given area of it is searched.
     */
    fun decode(type: Int, dataWidth: Int, dataHeight: Int, left: Int, top: Int, width: Int, height: Int, yuvLuminance: ByteArray): String {
        return try {
            decode(type, PlanarYUVLuminanceSource(yuvLuminance, dataWidth, dataHeight, left, top, width, height, false))
        } catch (e: Exception) {
            ""
        }
    }

    fun decodeFile(path: String): String {
        return decode(BitmapFactory.decodeFile(path.replace("file://", "")))
    }

    /**
     * Takes a "data:<format>;base64,<payload>" URL or the bare base64 payload.
     */
    fun decodeDataUrl(dataUrl: String): String {
        return try {
            val bytes = DataUrl.parse(dataUrl)?.data ?: Base64.decode(dataUrl, Base64.DEFAULT)
            decode(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        } catch (e: Exception) {
            ""
        }
    }

    private fun decode(bitmap: Bitmap?): String {
        if (bitmap == null) return ""
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return decode(1, RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
    }

    private fun decode(type: Int, source: LuminanceSource): String {
        val hints = HashMap<DecodeHintType, Any>()
        hints[DecodeHintType.TRY_HARDER] = true
        if (type == 1) hints[DecodeHintType.POSSIBLE_FORMATS] = listOf(BarcodeFormat.QR_CODE)
        return try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
