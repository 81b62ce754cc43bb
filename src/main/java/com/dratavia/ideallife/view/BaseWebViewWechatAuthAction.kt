/*
 * Starts WeChat authorisation through WechatHelper and hands its outcome to a callback object
 * built around this action.
 */
package com.dratavia.ideallife.view

import com.dratavia.ideallife.helper.WechatHelper
import com.sollenia.sdk.manager.CallbackManager

internal class BaseWebViewWechatAuthAction(
    val view: BaseWebView,
    val sessionId: Int
) : () -> Unit {

    override fun invoke() {
        WechatHelper.auth(CallbackManager.build(BaseWebViewWechatAuthCallback(this)))
    }
}
