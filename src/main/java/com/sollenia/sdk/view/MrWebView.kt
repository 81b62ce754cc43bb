/*
 * Connects page JavaScript and native code through a "jsbridge" object on a WebView. A subclass
 * calls initJSInterface to expose JSInterface. When the page calls init, the JS SDK is read from
 * assets, run on the main thread, and then onJSInterfaceInit is signalled. Page-to-native calls
 * enter through send, which parses JSON and routes "jssdk." actions to handleJssdkAction; it also
 * handles exec replies and listener registration. Replies either return at once as a JSON string
 * or arrive later through sendJssdk, which calls window.__jssdk._onReceive. Native-to-page calls
 * go through requestExec, which keeps a callback keyed by session id until send receives the
 * matching resolve or reject.
 */
package com.sollenia.sdk.view

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView

import com.github.salomonbrys.kotson.fromJson
import com.github.salomonbrys.kotson.jsonObject
import com.github.salomonbrys.kotson.set
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.FileUtil
import com.sollenia.sdk.util.GsonUtil
import com.sollenia.sdk.util.LogUtil
import java.util.Collections

/**
 * Subclasses must supply getEnvironment and may override handleJssdkAction, getAppId and
 * hookLocalStorage; onActivityResult ignores every result here.
 */
abstract class MrWebView : WebView, ActivityResultCallback {

    companion object {
        val TAG = MrWebView::class.java.simpleName
    }

    /**
     * Of this listener's methods, this class itself calls only onJSInterfaceInit; the others have
     * empty defaults.
     */
    var callback: MrWebView.Callback? = null

    inner class JSInterface {

        @JavascriptInterface
        fun init(): Boolean {
            // The params string is only logged, so both overloads behave the same.
            return init("")
        }

        @JavascriptInterface
        fun init(params: String): Boolean {
            Log.i(TAG, String.format("init: %s", params))
            // If the asset cannot be read, nothing is injected, no init callback fires, and the
            // page gets false.
            val jssdkInjectStr = FileUtil.loadFromAssetsAsString(mContext, "jssdk/jssdk.js")
            if (jssdkInjectStr != null) {
                var injectStr = jssdkInjectStr + "\n"
                // The Boolean is interpolated as a bare true or false literal into the constructor
                // options.
                injectStr += "window.__jssdk = new Jssdk({ hookLocalStorage: ${hookLocalStorage()} })" + "\n"
                injectStr += "window.\$jssdk = window.__jssdk.exec.bind(window.__jssdk)" + "\n"
                injectStr += "window.\$register = window.__jssdk.register.bind(window.__jssdk)" + "\n"
                injectStr += "window.\$unregister = window.__jssdk.unregister.bind(window.__jssdk)" + "\n"
                injectStr += "window.\$resolve = window.__jssdk.resolve.bind(window.__jssdk)" + "\n"
                injectStr += "window.\$reject = window.__jssdk.reject.bind(window.__jssdk)" + "\n"
                // onInited is called with true only if the page has defined it.
                injectStr += "window.jsbridge.onInited && window.jsbridge.onInited(true)" + "\n"
                // The getEnvironment value is placed between double quotes as is, so it must not
                // contain a quote or a backslash.
                injectStr += "window.jsbridge.environment = \"${getEnvironment()}\""
                // This returns true before the script runs; onJSInterfaceInit fires only from the
                // evaluate completion callback on the main thread.
                mrHandler.post { evaluateJavascript(injectStr) { onJSInterfaceInit() } }
                return true
            }
            return false
        }

        @JavascriptInterface
        fun appId(): String {
            return getAppId()
        }

        /**
         * The reply is a JSON string for errors and jssdk. actions, and an empty string for
         * handled exec replies and register or unregister calls.
         */
        @JavascriptInterface
        fun send(params: String): String {
            LogUtil.i(TAG, params)
            val jsonObj = try {
                Gson().fromJson<JsonObject>(params)
            } catch (e: Exception) {
                // Failures found before a session id is read are reported with session id -1.
                return makeErrorResult(-1, "ERR_INVALID_JSON")
            }
            val actionStr = try {
                GsonUtil.getString(jsonObj["action"])
            } catch (e: Exception) {
                return makeErrorResult(-1, "ERR_INVALID_JSON")
            }
            if (actionStr.isEmpty()) return makeErrorResult(-1, "ERR_MISS_ACTION")
            try {
                if (actionStr.startsWith("jssdk.")) {
                    if (!jsonObj.has("sessionId")) return makeErrorResult(-1, "ERR_MISS_SESSION_ID")
                    // A missing or non-numeric id falls back to the default -1; any negative id is
                    // rejected and echoed back as given.
                    val sessionId = GsonUtil.getInt(jsonObj["sessionId"], -1)
                    if (sessionId < 0) return makeErrorResult(sessionId, "ERR_INVALID_SESSION_ID")
                    // Strips the six-character "jssdk." prefix, so "jssdk.share" reaches
                    // handleJssdkAction as "share".
                    return handleJssdkAction(actionStr.substring(6), sessionId, jsonObj)
                } else {
                    when (actionStr) {
                        "jssdk_exec_resolve" -> {
                            val sessionId = GsonUtil.getInt(jsonObj["sessionId"])
                            // Lookup and removal happen in one synchronized block, so each
                            // callback fires at most once; an unknown or repeated id yields null
                            // and is ignored.
                            val callback = synchronized(mExecCallbacks) { mExecCallbacks[sessionId].also { mExecCallbacks.remove(sessionId) } }
                            callback?.onSuccess(jsonObj["params"])
                        }
                        "jssdk_exec_reject" -> {
                            val sessionId = GsonUtil.getInt(jsonObj["sessionId"])
                            val paramsObj = GsonUtil.getJsonObject(jsonObj["params"])
                            val callback = synchronized(mExecCallbacks) { mExecCallbacks[sessionId].also { mExecCallbacks.remove(sessionId) } }
                            // The entry has already been removed, so a reject without a params
                            // object drops the callback without calling it.
                            if (paramsObj != null && callback != null) {
                                callback.onFailed(
                                        GsonUtil.getString(paramsObj["code"]),
                                        GsonUtil.getString(paramsObj["msg"]))
                            }
                        }
                        else -> {
                            if (actionStr.startsWith("jssdk_register.")) {
                                // substring(15) strips "jssdk_register.", so
                                // "jssdk_register.onBack" registers "onBack"; the unregister
                                // branch strips 17 characters the same way.
                                mRegisterSet.add(actionStr.substring(15))
                            } else if (actionStr.startsWith("jssdk_unregister.")) {
                                mRegisterSet.remove(actionStr.substring(17))
                            } else {
                                return makeErrorResult(-1, "ERR_INVALID_ACTION")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown by a subclass handler is reported with id -1, not the
                // request's session id.
                return makeErrorResult(-1, "ERR_UNKNOWN")
            }
            return ""
        }
    }

    interface Callback {
        fun onJSInterfaceInit(webView : MrWebView?) {}

        fun onReceivedTitle(webView : MrWebView?, title: String?) {}

        fun onPageStarted(webView : MrWebView?, url: String?, favicon: Bitmap?) {}

        fun onPageFinished(webView : MrWebView?, url: String?) {}
    }

    lateinit var mContext: Context

    /**
     * All script evaluation and promise work runs on this main-looper handler, no matter which
     * thread made the call.
     */
    private val mrHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private var mSessionId = 0

    @Synchronized
    private fun nextSessionId(): Int {
        // The reset is checked before the increment, so the counter never overflows: after
        // Int.MAX_VALUE - 1 is returned the counter equals MAX_VALUE, and the next call returns 0.
        if (mSessionId < 0 || mSessionId >= Int.MAX_VALUE) {
            mSessionId = 0
        }
        return mSessionId++
    }

    /**
     * The JS bridge thread writes to this set and requestExec reads from it, so it is wrapped for
     * synchronized access.
     */
    private val mRegisterSet: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * SparseArray is not thread-safe, so every access is inside synchronized(mExecCallbacks).
     */
    private val mExecCallbacks = SparseArray<CallbackManager.Callback>()

    constructor(context: Context) : super(context) { init(context) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context) }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) { init(context) }

    /**
     * Every constructor runs this, so mContext is set before JSInterface.init can read assets with
     * it.
     */
    private fun init(context: Context) {
        // 保存 Context 的引用
        mContext = context
        settings.run {
            //允许使用插件
            pluginState = WebSettings.PluginState.ON
            // 不允许 file 协议的网址访问任意来源的内容
            allowUniversalAccessFromFileURLs = false
            // 不使用缓存
            cacheMode = WebSettings.LOAD_NO_CACHE
            // 允许 WebView 使用 file 协议
            allowFileAccess = true
            // 设置支持 javascript 脚本
            javaScriptEnabled = true
            setDomStorageEnabled(true)
            // 不阻止加载网络图片
            blockNetworkImage = false
            // 关闭内置缩放控件
            setBuiltInZoomControls(false)
            displayZoomControls = false
            // 支持 viewport 标签
            useWideViewPort = true
            // 设置网页布局类型：1、LayoutAlgorithm.NARROW_COLUMNS ：适应内容大小  2.LayoutAlgorithm.SINGLE_COLUMN:适应屏幕，内容将自动缩放
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            loadWithOverviewMode = true
            // Android 5.0 起以兼容模式加载混合内容
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            // 设置是否支持缩放
            setSupportZoom(false)
            // 关闭 Application Caches API
            @Suppress("DEPRECATION")
            setAppCacheEnabled(false)
            @Suppress("DEPRECATION")
            setAppCachePath(System.getProperty("java.io.tmpdir"))
            // 关闭网页调试
            WebView.setWebContentsDebuggingEnabled(false)
        }
    }

    protected abstract fun getEnvironment(): String

    /**
     * This is not called from init; a subclass must call it, and it takes effect from the next
     * page load, or window.jsbridge will not exist.
     */
    protected fun initJSInterface() {
        addJavascriptInterface(JSInterface(), "jsbridge")
    }

    protected open fun getAppId(): String {
        return ""
    }

    protected fun makeNormalResult(sessionId: Int, data: Any?): String {
        // For example, makeNormalResult(3, "ok") gives
        // {"sessionId":3,"type":"normal","code":"SUCCESS","data":"ok"}; null data omits the data
        // key.
        val jsonObject = jsonObject("sessionId" to sessionId, "type" to "normal", "code" to "SUCCESS")
        if (data != null) {
            jsonObject["data"] = data
        }
        return jsonObject.toString()
    }

    protected fun makeErrorResult(sessionId: Int, code: String): String {
        return jsonObject("sessionId" to sessionId, "type" to "normal", "code" to code).toString()
    }

    /**
     * Returns a "promise" marker at once and runs the work later on the main thread; the runnable
     * must finish with sendResolveResult or sendRejectResult for the same id, and a thrown
     * exception becomes an ERR_SYSTEM rejection.
     */
    protected fun makePromiseResult(sessionId: Int, runnable: () -> Unit): String {
        mrHandler.post {
            try {
                runnable()
            } catch (e: Exception) {
                sendRejectResult(sessionId, "ERR_SYSTEM")
            }
        }
        return jsonObject("sessionId" to sessionId, "type" to "promise").toString()
    }

    fun sendResolveResult(sessionId: Int, data: Any? = null) {
        // Resolve and reject share the type promise_result; the page tells them apart only by
        // code.
        val jobj = jsonObject("sessionId" to sessionId, "type" to "promise_result", "code" to "SUCCESS")
        if (data != null) jobj["data"] = data
        sendJssdk(jobj.toString())
    }

    fun sendRejectResult(sessionId: Int, code: String, message: String = "") {
        sendJssdk(
                jsonObject("sessionId" to sessionId, "type" to "promise_result", "code" to code, "message" to message).toString()
        )
    }

    /**
     * Progress messages carry a separate type, so they can be sent any number of times before the
     * final result.
     */
    fun sendProgress(sessionId: Int, progress: Int, code: String, message: String = "") {
        sendJssdk(
                jsonObject(
                        "sessionId" to sessionId,
                        "type" to "progress",
                        "code" to code,
                        "progress" to progress,
                        "message" to message
                ).toString()
        )
    }

    protected fun sendJssdk(message: String) {
        // 转义后放入 JS 单引号字符串
        val jsonMessage = message.replace("\\", "\\\\").replace("'", "\\'");
        // Posting lets sendJssdk be called from any thread; the evaluation result is ignored.
        mrHandler.post { evaluateJavascript("window.__jssdk._onReceive('${jsonMessage}')") { } }
    }

    protected open fun onJSInterfaceInit() {
        callback?.onJSInterfaceInit(this)
    }

    /**
     * The default rejects every action; overrides return the strings built by makeNormalResult,
     * makeErrorResult or makePromiseResult.
     */
    open fun handleJssdkAction(action: String, sessionId: Int, body: JsonObject): String {
        return makeErrorResult(sessionId, "ERR_INVALID_ACTION")
    }

    protected open fun hookLocalStorage(): Boolean {
        return true
    }

    fun requestExec(action: String, from: JsonObject, params: Any? = null, callback: CallbackManager.Callback? = null) {
        // Nothing is sent unless the page has registered this action name, and then the callback
        // is never invoked.
        if (!mRegisterSet.contains(action)) return
        val sessionId = nextSessionId()
        // The callback is stored before the message goes out, so a fast reply always finds it; a
        // null callback means the reply is ignored.
        if (callback != null) synchronized(mExecCallbacks) { mExecCallbacks.put(sessionId, callback) }
        val jobj = jsonObject("sessionId" to sessionId, "type" to "exec", "action" to action, "from" to from)
        if (params != null) jobj["data"] = params
        sendJssdk(jobj.toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }
}
