/*
 * Starts a QQ login through mTencent.loginServerSide for one page request, and allows only one at
 * a time.
 */
package com.dratavia.ideallife.view

internal class BaseWebViewQqLoginAction(
    val view: BaseWebView,
    val sessionId: Int
) : () -> Unit {

    override fun invoke() {
        when {
            view.mTencent == null -> {
                view.sendRejectResult(sessionId, "ERR_NO_PERMISSION", "没有权限")
            }
            // An id of zero or more means a login is pending; the listener resets it to -1.
            view.mTencentLoginSessionId >= 0 -> {
                view.sendRejectResult(sessionId, "ERR_BUSY", "正在忙")
            }
            else -> {
                // This is set before loginServerSide because the listener answers the id stored
                // here, not its action's sessionId.
                view.mTencentLoginSessionId = sessionId
                view.mTencent!!.loginServerSide(view.mActivity, "all", BaseWebViewQqLoginListener(this))
            }
        }
    }
}
