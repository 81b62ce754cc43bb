/*
 * Forwards a web page's request to the main app's web view and relays its answer. With no main
 * view set, the request is rejected at once; otherwise the action, the view's group and the page's
 * params go on, and the reply resolves or rejects by session id.
 */
package com.dratavia.ideallife.view

import com.github.salomonbrys.kotson.jsonObject
import com.google.gson.JsonObject
import com.dratavia.ideallife.manager.WebViewManager
import com.sollenia.sdk.manager.CallbackManager

internal class MainRequestAction(private val view: BaseWebView, private val action: String, private val body: JsonObject, private val sessionId: Int) : () -> Unit {

    override fun invoke() {

        if (WebViewManager.main != null) {
            // 透传当前分组名称
            val params = jsonObject(
                    "group" to view.mGroup.name
            )

            // For a group named news, params is {"group":"news"}; the page's own params travel as
            // a separate argument.
            WebViewManager.main!!.requestExec(action, params, body.get("params"), object : CallbackManager.Callback {
                override fun onSuccess(result: Any?) {
                    view.sendResolveResult(sessionId, result)
                }

                override fun onFailed(code: String, message: String) {
                    view.sendRejectResult(sessionId, code, message)
                }
            })
        } else {
            view.sendRejectResult(sessionId, "ERR_SYSTEM", "主应用当前不可用")
        }
    }
}
