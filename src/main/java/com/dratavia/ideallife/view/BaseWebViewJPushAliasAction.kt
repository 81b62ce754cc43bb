/*
 * Calls JPushHelper.alias with a value from the page request, and reports back through a callback
 * that holds this action.
 */
package com.dratavia.ideallife.view

import com.google.gson.JsonObject
import com.dratavia.ideallife.helper.JPushHelper
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.GsonUtil

internal class BaseWebViewJPushAliasAction(
    val view: BaseWebView,
    val body: JsonObject,
    val sessionId: Int
) : () -> Unit {

    override fun invoke() {
        // Here params is read as a plain string rather than a JSON object.
        val alias = GsonUtil.getString(body["params"])
        JPushHelper.alias(view.mActivity!!, alias, CallbackManager.build(BaseWebViewJPushAliasCallback(this)))
    }
}
