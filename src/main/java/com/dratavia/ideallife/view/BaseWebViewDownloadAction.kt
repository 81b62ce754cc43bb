package com.dratavia.ideallife.view

import com.google.gson.JsonObject
import com.dratavia.ideallife.helper.OkHttpHelper
import com.sollenia.sdk.manager.CallbackManager

/**
 * Runs one download request for the page; the result and failure both come back through
 * DownloadCallback, which holds this action.
 */
internal class BaseWebViewDownloadAction(
    val view: BaseWebView,
    val body: JsonObject,
    val sessionId: Int) : () -> Unit {
    override fun invoke() {
        // Params go through the view's fixJsonObjectParams before being passed to the download
        // helper.
        val params = view.fixJsonObjectParams(body["params"])
        OkHttpHelper.getDefault().download(
            params,
            CallbackManager.build(DownloadCallback(this))
        )
    }
}
