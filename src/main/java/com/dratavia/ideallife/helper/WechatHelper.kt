/*
 * Connects the WeChat open SDK login flow to JS-side callbacks through CallbackManager. initialize
 * must run first, because handle and auth dereference mApi with !!. auth saves the caller's
 * callback id in shared object state and sends a SendAuth request. Replies that reach onResp are
 * dispatched by type: a successful auth goes to onAuth, and every other reply is mapped to a
 * CallbackManager.fail code. Only one pending auth id is held at a time.
 */
package com.dratavia.ideallife.helper

import android.content.Context
import com.github.salomonbrys.kotson.jsonObject
import com.dratavia.ideallife.wxapi.WXEntryActivity
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.LogUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WechatHelper {
    val TAG = WechatHelper::class.java.simpleName

    private var mApi: IWXAPI? = null

    /**
     * Holds -1 when no auth is pending; auth sets it, and onAuth puts it back to -1 after
     * reporting.
     */
    private var mAuthCallbackId: Int = -1

    /**
     * 初始化微信API
     */
    fun initialize(context: Context) {
        mApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
        mApi!!.registerApp("YOUR_WECHAT_APP_ID")
    }

    /**
     * 启动微信到WXEntryActivity的分发
     */
    fun handle(activity: WXEntryActivity) {
        mApi!!.handleIntent(activity.intent, activity)
    }

    /**
     * 发起授权请求
     */
    fun auth(callbackId: Int) {
        // Stored before sendReq because the reply arrives later in a separate callback; calling
        // auth again before a reply overwrites the earlier id.
        mAuthCallbackId = callbackId

        //调用微信API，登录
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "STATE"
        mApi!!.sendReq(req)
    }

    /**
     * 微信授权回调
     */
    private fun onAuth(response: BaseResp) {
        try {
            // The cast throws if the response is not a SendAuth.Resp; the catch then reports
            // ERR_SDK to the same pending callback id.
            val resp = response as SendAuth.Resp

            //通知到JS层
            CallbackManager.success(mAuthCallbackId, jsonObject(
                    "code" to resp.code,
                    "state" to resp.state,
                    "country" to resp.country,
                    "lang" to resp.lang
            ))
        } catch (t: Exception) {
            //回调失败
            CallbackManager.fail(mAuthCallbackId, "ERR_SDK", "SDK发生未知错误")
        }

        //重置回调ID
        mAuthCallbackId = -1
    }

    /**
     * 收到微信回调，统一分发给对应处理函数
     */
    fun onResp(response: BaseResp?) {
        if (response != null) {
            LogUtil.i(TAG, "onResp ${response.type} ${response.errCode} ${response.errStr}")

            // Only auth failures pick up the stored id; other response types are reported with -1.
            var callbackId: Int = -1

            //通知到JS层，根据操作不同进行分发
            if (response.type == ConstantsAPI.COMMAND_SENDAUTH) {
                if (response.errCode == BaseResp.ErrCode.ERR_OK) {
                    // The early return skips the failure mapping below, so a successful auth
                    // produces exactly one success callback.
                    return onAuth(response)
                } else {
                    callbackId = mAuthCallbackId
                }
            }

            //返回失败对象
            when (response.errCode) {
                BaseResp.ErrCode.ERR_AUTH_DENIED -> CallbackManager.fail(callbackId, "ERR_NOT_AUTH", "拒绝授权")
                BaseResp.ErrCode.ERR_SENT_FAILED -> CallbackManager.fail(callbackId, "FAILURE", "操作失败")
                BaseResp.ErrCode.ERR_UNSUPPORT -> CallbackManager.fail(callbackId, "ERR_NONSUPPORT", "不支持该操作")
                BaseResp.ErrCode.ERR_USER_CANCEL -> CallbackManager.fail(callbackId, "CANCEL", "用户取消")
                BaseResp.ErrCode.ERR_COMM -> CallbackManager.fail(callbackId, "ERR_SDK")
                else -> CallbackManager.fail(callbackId, "ERR_UNKNOWN", "未知错误")
            }
        }
    }
}
