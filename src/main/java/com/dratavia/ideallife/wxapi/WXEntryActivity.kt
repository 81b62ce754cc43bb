/*
 * Receives WeChat SDK callbacks. onCreate registers this activity through WechatHelper.handle, and
 * any request or response is logged and then closes the activity. A response is passed to
 * WechatHelper.onResp before finishing.
 */
package com.dratavia.ideallife.wxapi

import android.os.Bundle
import com.dratavia.ideallife.R
import com.dratavia.ideallife.helper.WechatHelper
import com.sollenia.sdk.activity.BaseActivity
import com.sollenia.sdk.util.LogUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {

  companion object {
    val TAG = WXEntryActivity::class.java.simpleName
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // AppTheme is applied before super.onCreate, and Translucent is applied after it.
    setTheme(R.style.AppTheme)
    super.onCreate(savedInstanceState)
    setTheme(R.style.Translucent)
    WechatHelper.handle(this)
  }

  override fun onReq(req: BaseReq?) {
    LogUtil.i(TAG, "onReq ${req?.type}")
    finish()
  }

  override fun onResp(resp: BaseResp?) {
    LogUtil.i(TAG, "onResp ${resp?.type} ${resp?.errCode} ${resp?.errStr}")
    WechatHelper.onResp(resp)
    finish()
  }

}
