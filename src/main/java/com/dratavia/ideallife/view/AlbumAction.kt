/*
 * Opens the photo album for a web page request and reports back to the requesting view. Calling
 * the action starts the album with the request's params; success resolves, failure rejects and
 * progress is forwarded, each sent with the session id given at construction.
 */
package com.dratavia.ideallife.view

import com.google.gson.JsonObject
import com.sollenia.sdk.helper.AlbumHelper
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.GsonUtil
import com.sollenia.sdk.util.LogUtil

/**
 * 启动相册
 */
internal class AlbumAction(private val view: BaseWebView, private val body: JsonObject, private val sessionId: Int) : () -> Unit {

    override fun invoke() {
        // mActivity must be set before this runs, since !! throws on null.
        AlbumHelper.album(view.mActivity!!, GsonUtil.getJsonObject(body.get("params")), CallbackManager.build(object : CallbackManager.Callback {
            override fun onSuccess(result: Any?) {
                LogUtil.i(BaseWebView.TAG, "photo.album success " + result)
                view.sendResolveResult(sessionId, result)
            }

            override fun onFailed(code: String, message: String) {
                LogUtil.i(BaseWebView.TAG, "photo.album fail code: $code message: $message")
                view.sendRejectResult(sessionId, code, message)
            }

            // Progress events reach the page as they come, separate from the final resolve or
            // reject.
            override fun onProgress(progress: Int, code: String, message: String) {
                LogUtil.i(BaseWebView.TAG, "photo.album progress progress: $progress\" code: $code message: $message")
                // 回传进度
                view.sendProgress(sessionId, progress, code, message)
            }
        }))
    }
}
