package com.dratavia.ideallife.view

import com.sollenia.sdk.manager.CallbackManager

internal class BaseWebViewQqLoginAction(
    val view: BaseWebView,
    val sessionId: Int
) : () -> Unit {

    override fun invoke() {
        when {
            view.mTencent == null -> {
                CallbackManager.errNoPermission(sessionId)
            }
            // A non-negative stored session id means a QQ login is still pending, so only one runs
            // at a time.
            view.mTencentLoginSessionId >= 0 -> {
                CallbackManager.errBusy(sessionId)
            }
            else -> {
                // The id must be stored before login starts, because the listener resolves against
                // this stored value.
                view.mTencentLoginSessionId = sessionId
                view.mTencent!!.loginServerSide(view.mActivity, "all", BaseWebViewQqLoginListener(this))
            }
        }
    }
}
