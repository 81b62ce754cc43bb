/*
 * Starts the camera for a web page request and reports back to the requesting view. Invoking the
 * action passes the request's params to the camera helper; its callback resolves on success,
 * rejects on failure and forwards progress, always using the session id captured at construction.
 */
package com.dratavia.ideallife.view

import com.google.gson.JsonObject
import com.sollenia.sdk.helper.AlbumHelper
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.GsonUtil
import com.sollenia.sdk.util.LogUtil

/**
 * 启动相机
 */
internal class CameraAction(private val view: BaseWebView, private val body: JsonObject, private val sessionId: Int) : () -> Unit {

    override fun invoke() {
        // The view needs a non-null mActivity here, as !! throws otherwise.
        AlbumHelper.camera(view.mActivity!!, GsonUtil.getJsonObject(body.get("params")), CallbackManager.build(object : CallbackManager.Callback {
            override fun onSuccess(result: Any?) {
                LogUtil.i(BaseWebView.TAG, "photo.camera success " + result)
                view.sendResolveResult(sessionId, result)
            }

            // The helper's error code and message go to the page unchanged.
            override fun onFailed(code: String, message: String) {
                LogUtil.i(BaseWebView.TAG, "photo.camera fail code: $code message: $message")
                view.sendRejectResult(sessionId, code, message)
            }

            override fun onProgress(progress: Int, code: String, message: String) {
                LogUtil.i(BaseWebView.TAG, "photo.camera progress progress: $progress\" code: $code message: $message")
                // 回传进度
                view.sendProgress(sessionId, progress, code, message)
            }
        }))
    }
}
