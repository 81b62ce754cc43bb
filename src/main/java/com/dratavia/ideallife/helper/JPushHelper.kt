/*
 * Wraps the push SDK: initialize starts it once, alias sets or deletes the device alias, and the
 * nested receiver turns SDK events into state changes and web view calls. The receiver writes the
 * object's fields. onConnected sets the flag that alias checks, and onAliasOperatorResult
 * completes the single pending alias request held in mRegisterCallbackId. initialize must run and
 * the SDK must report a connection before alias is sent; otherwise alias fails the callback at
 * once.
 */
package com.dratavia.ideallife.helper

import android.content.Context
import android.content.Intent

import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dratavia.ideallife.manager.WebViewManager
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.LogUtil

object JPushHelper {
    private var mIsRegistered = false
    private var mIsConnected = false
    private var mIsInited = false
    /**
     * Callback id of the alias request in flight, or -1 when there is none; only one may be
     * pending at a time.
     */
    private var mRegisterCallbackId = -1
    const val SEQ_MAIN = 0

    /**
     * Guarded by mIsInited, so repeated calls do not initialise the SDK again; the first call also
     * turns on SDK debug mode.
     */
    fun initialize(context: Context) {
        if (mIsInited) {
            return
        }
        mIsInited = true

        JPushInterface.setDebugMode(true)
        JPushInterface.init(context)

    }

    /**
     * Checks readiness, then claims the pending slot; a second call before the SDK answers fails
     * as busy and leaves the first request untouched. A non-empty alias is set and an empty one
     * deletes the alias, and either result arrives later in onAliasOperatorResult.
     */
    @Synchronized
    fun alias(context: Context, alias: String, callbackId: Int) {
        LogUtil.i(TAG, "alias $alias")
        if(assertState(callbackId) == false)
        return
        if (mRegisterCallbackId >= 0) {
            CallbackManager.errBusy(callbackId, "正在处理")
            return
        } else {
            mRegisterCallbackId = callbackId
        }

        if (alias.isNotEmpty()) {
            JPushInterface.setAlias(context, SEQ_MAIN, alias)
        } else {
            JPushInterface.deleteAlias(context, SEQ_MAIN)
        }

    }

    /**
     * Init is checked before the connection, so a call made before initialize gets not-ready
     * rather than offline; when this returns false, the callback has already been failed.
     */
    private fun assertState(callbackId: Int): Boolean {
        if (mIsInited == false) {
            CallbackManager.errNotReady(callbackId, "极光sdk正在初始化")
            return false
        }

        if (mIsConnected == false) {
            CallbackManager.errOffline(callbackId, "极光sdk当前离线")
            return false
        }

        return true
    }

    val TAG = JPushHelper::class.java.simpleName

    /**
     * Besides logging, it writes the flags read by assertState and passes custom messages,
     * notification arrivals and opened notifications to WebViewManager.main.
     */
    class MrJPushMessageReceiver : JPushMessageReceiver() {

        override fun onRegister(context: Context?, registrationId: String?) {
            LogUtil.i(TAG, "onRegister registrationId: $registrationId")
            super.onRegister(context, registrationId)
            mIsRegistered = true
        }

        override fun onConnected(context: Context?, connected: Boolean) {
            LogUtil.i(TAG, "onConnected connected: $connected")
            super.onConnected(context, connected)
            // A disconnect sets this back to false, so later alias calls fail as offline until the
            // SDK reports a connection again.
            mIsConnected = connected
        }

        override fun onMessage(context: Context?, message: CustomMessage?) {
            LogUtil.i(TAG, "onMessage message: $message")
            super.onMessage(context, message)
            try {
                // Skipped when there is no main web view. A Gson round trip turns the SDK message
                // into a JsonObject (object to JSON text and back), and any failure there or in
                // the web view handler is logged and not rethrown.
                WebViewManager.main?.let {
                    val gson = Gson()
                    it.onJPushMessage(gson.fromJson(Gson().toJson(message), JsonObject::class.java))
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, e.message)
            }
        }

        override fun onCommandResult(context: Context?, message: CmdMessage?) {
            LogUtil.i(TAG, "onCommandResult message: $message")
            super.onCommandResult(context, message)
        }

        override fun onAliasOperatorResult(context: Context?, message: JPushMessage?) {
            LogUtil.i(TAG, "onAliasOperatorResult message: $message")
            super.onAliasOperatorResult(context, message)
            message?.let {
                // Error code 0 succeeds with the returned alias; any other code, for example 6002,
                // fails with the code ERR_SDK_6002.
                if (it.errorCode == 0) {
                    CallbackManager.success(mRegisterCallbackId, it.alias)
                } else {
                    CallbackManager.fail(mRegisterCallbackId, "ERR_SDK_${it.errorCode}")
                }
                // Cleared after either outcome, so the next alias call is accepted.
                mRegisterCallbackId = -1
            }
        }

        override fun onCheckTagOperatorResult(context: Context?, message: JPushMessage?) {
            LogUtil.i(TAG, "onCheckTagOperatorResult message: $message")
            super.onCheckTagOperatorResult(context, message)
        }

        override fun onMobileNumberOperatorResult(context: Context?, message: JPushMessage?) {
            LogUtil.i(TAG, "onMobileNumberOperatorResult message: $message")
            super.onMobileNumberOperatorResult(context, message)
        }

        override fun onTagOperatorResult(context: Context?, message: JPushMessage?) {
            LogUtil.i(TAG, "onTagOperatorResult message: $message")
            super.onTagOperatorResult(context, message)
        }

        override fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {
            LogUtil.i(TAG, "onNotifyMessageArrived message: $message")
            super.onNotifyMessageArrived(context, message)
            try {
                // Same conversion and error handling as onMessage, forwarded as a notification
                // arrival.
                WebViewManager.main?.let {
                    val gson = Gson()
                    it.onJPushNotification(gson.fromJson(Gson().toJson(message), JsonObject::class.java))
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, e.message)
            }
        }

        override fun onNotifyMessageDismiss(context: Context?, message: NotificationMessage?) {
            LogUtil.i(TAG, "onNotifyMessageDismiss message: $message")
            super.onNotifyMessageDismiss(context, message)
        }

        override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
            LogUtil.i(TAG, "onNotifyMessageOpened message: $message")
            super.onNotifyMessageOpened(context, message)
            try {
                // Same again, for a notification that was opened.
                WebViewManager.main?.let {
                    val gson = Gson()
                    it.onJPushNotificationOpen(gson.fromJson(Gson().toJson(message), JsonObject::class.java))
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, e.message)
            }
        }

        override fun onMultiActionClicked(context: Context?, intent: Intent?) {
            LogUtil.i(TAG, "onMultiActionClicked")
            super.onMultiActionClicked(context, intent)
        }
    }
}
