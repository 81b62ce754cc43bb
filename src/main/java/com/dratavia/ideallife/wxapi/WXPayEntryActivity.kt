/*
 * Receives WeChat's callback after a payment and settles the page request that started it, then
 * closes at once. onCreate hands the intent to the WeChat API, which calls onReq or onResp
 * synchronously. Each path ends in finish().
 */
package com.dratavia.ideallife.wxapi

import android.os.Bundle
import com.dratavia.ideallife.R
import com.dratavia.ideallife.manager.WebViewManager
import com.sollenia.sdk.activity.BaseActivity
import com.sollenia.sdk.util.LogUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : BaseActivity(), IWXAPIEventHandler {

  companion object {
    val TAG = WXPayEntryActivity::class.java.simpleName
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // AppTheme is applied before super.onCreate and replaced with Translucent straight after.
    setTheme(R.style.AppTheme)
    super.onCreate(savedInstanceState)
    setTheme(R.style.Translucent)
    // The app id BaseWebView.callWechatPay registers its pay requests under.
    WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", true).handleIntent(intent, this)
  }

  /**
   * Requests from WeChat are only logged; the activity closes without answering.
   */
  override fun onReq(req: BaseReq?) {
    LogUtil.i(TAG, "onReq ${req?.type}")
    finish()
  }

  override fun onResp(resp: BaseResp?) {
    LogUtil.i(TAG, "onResp ${resp?.type} ${resp?.errCode} ${resp?.errStr}")
    // Any other response type only closes the activity.
    if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
      // Answers the web view that called app.callWeiXinPay.
      for (web in WebViewManager.all) {
        // remove both reads and clears the pending session, so a repeated callback finds nothing
        // to settle. Web views without a pending call are skipped.
        val sessionId = web.mActionSessionIdMap.remove("app.callWeiXinPay") ?: continue
        // ERR_OK resolves. A user cancel rejects with CANCEL. Every other error code rejects with
        // FAILURE.
        when (resp.errCode) {
          BaseResp.ErrCode.ERR_OK -> web.sendResolveResult(sessionId)
          BaseResp.ErrCode.ERR_USER_CANCEL -> web.sendRejectResult(sessionId, "CANCEL", "用户取消")
          else -> web.sendRejectResult(sessionId, "FAILURE", "支付失败")
        }
        // Stops after the first web view that had a pending call, so only one page is answered.
        break
      }
    }
    finish()
  }

}
