/*
 * Passes an album result on to AiActivity as a QRCODE_ALBUM result, and on failure runs
 * AlbumFailedRunnable on the UI thread.
 */
package com.dratavia.ideallife.ai

import com.sollenia.sdk.manager.CallbackManager

class AlbumResultCallback(
        private val activity: AiActivity) : CallbackManager.Callback {

    override fun onSuccess(result: Any?) {
        activity.returnResult(AiActivity.TYPE_QRCODE_ALBUM, result as String)
    }

    override fun onFailed(code: String, message: String) {
        activity.runOnUiThread(AlbumFailedRunnable(this))
    }
}
