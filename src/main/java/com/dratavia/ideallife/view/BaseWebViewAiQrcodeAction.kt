/*
 * Runs Ai.start for one page request, with the request's params object and a callback that holds
 * this action.
 */
package com.dratavia.ideallife.view

import com.google.gson.JsonObject
import com.dratavia.ideallife.ai.Ai
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.GsonUtil

internal class BaseWebViewAiQrcodeAction(
    val view: BaseWebView,
    val body: JsonObject,
    val sessionId: Int
) : () -> Unit {

    override fun invoke() {
        val aiparams = GsonUtil.getJsonObject(body["params"])
        // view.mActivity must be set here, or !! throws.
        Ai.start(view.mActivity!!, aiparams, CallbackManager.build(BaseWebViewAiQrcodeCallback(this)))
    }
}
