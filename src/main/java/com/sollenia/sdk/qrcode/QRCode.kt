/*
 * Starts QR code recognition from the camera, an image file or a data URL, and reports each
 * outcome through CallbackManager under the caller's callback id. The file and data URL paths
 * check their input on the calling thread, then decode on a new thread, so their callbacks arrive
 * off the caller's thread.
 */
package com.sollenia.sdk.qrcode

import android.content.Context
import android.content.Intent

import com.sollenia.sdk.manager.CallbackManager

object QRCode {
    fun camera(context:Context, callbackId:Int) {
        val intent = Intent(context, QRCodeActivity::class.java)
        intent.putExtra(QRCodeActivity.EXTRA_CALLBACK_ID, callbackId)
        // This returns as soon as the activity starts, and QRCodeActivity later answers using the
        // id passed in the extra.
        context.startActivity(intent)
    }

    fun image(path:String, callbackId:Int) {
        if(path.length == 0) {
            CallbackManager.errParamsInvalid(callbackId, "无效路径")
            return
        }

        Thread {
            val result = QRCodeService.decodeFile(path)
            // An empty decoded string counts as no code found.
            if(result.length > 0) {
                CallbackManager.success(callbackId, result)
            } else {
                CallbackManager.fail(callbackId, "ERR_NOT_FOUND", "没有识别到二维码")
            }
        }.start()
    }

    fun dataUrl(url:String?, callbackId:Int) {
        if(url.isNullOrEmpty()) {
            CallbackManager.errParamsInvalid(callbackId, "参数不能为空")
            return
        }

        Thread {
            val result = QRCodeService.decodeDataUrl(url)
            if(result.length > 0) {
                CallbackManager.success(callbackId, result)
            } else {
                CallbackManager.fail(callbackId, "ERR_NOT_FOUND", "没有识别到二维码")
            }
        }.start()
    }
}
