/*
 * Opens a picker for a web page request and reports back to the requesting view. The request's
 * params go to the picker helper, whose callback resolves on success, rejects on failure and
 * forwards progress, each tied to the session id supplied at construction.
 */
package com.dratavia.ideallife.view

import com.google.gson.JsonObject
import com.sollenia.sdk.helper.AlbumHelper
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.GsonUtil
import com.sollenia.sdk.util.LogUtil

/**
 * 启动Picker
 */
internal class PickerAction(private val view: BaseWebView, private val body: JsonObject, private val sessionId: Int) : () -> Unit {

    override fun invoke() {
        // Requires a non-null mActivity on the view; !! throws if it is missing.
        AlbumHelper.picker(view.mActivity!!, GsonUtil.getJsonObject(body.get("params")), CallbackManager.build(object : CallbackManager.Callback {
            override fun onSuccess(result: Any?) {
                LogUtil.i(BaseWebView.TAG, "photo.picker success " + result)
                view.sendResolveResult(sessionId, result)
            }

            // Failure codes and messages are passed to the page as the helper gives them.
            override fun onFailed(code: String, message: String) {
                LogUtil.i(BaseWebView.TAG, "photo.picker fail code: $code message: $message")
                view.sendRejectResult(sessionId, code, message)
            }

            override fun onProgress(progress: Int, code: String, message: String) {
                LogUtil.i(BaseWebView.TAG, "photo.picker progress progress: $progress\" code: $code message: $message")
                // 回传进度
                view.sendProgress(sessionId, progress, code, message)
            }
        }))
    }
}
