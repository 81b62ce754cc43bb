/*
 * Turns download callbacks into replies for the web page, reading the target view and session id
 * from the action it was built with. Success resolves, failure rejects and progress is passed on,
 * each logged first.
 */
package com.dratavia.ideallife.view

import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.LogUtil

/**
 * 下载回调
 */
class DownloadCallback internal constructor(private val action: BaseWebViewDownloadAction) : CallbackManager.Callback {

    override fun onSuccess(result: Any?) {
        LogUtil.i(BaseWebView.TAG, "http.download success " + result)
        action.view.sendResolveResult(action.sessionId, result)
    }

    override fun onFailed(code: String, message: String) {
        LogUtil.i(BaseWebView.TAG, "http.download fail code: $code message: $message")
        action.view.sendRejectResult(action.sessionId, code, message)
    }

    /**
     * Progress is sent separately from the final resolve or reject.
     */
    override fun onProgress(progress: Int, code: String, message: String) {
        LogUtil.i(BaseWebView.TAG, "http.download progress progress: $progress\" code: $code message: $message")
        action.view.sendProgress(action.sessionId, progress, code, message)
    }
}
