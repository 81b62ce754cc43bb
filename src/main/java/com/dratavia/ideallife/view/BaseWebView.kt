/*
 * Bridges a hosted web page to native Android features: the page sends named actions with a
 * session id, and handleJssdkAction answers each one. Simple queries are answered at once through
 * makeNormalResult, while longer work goes through makePromiseResult and reports back later by
 * session id (for example through buildDefaultCallback). register must run first, because it sets
 * the activity, the group, the per-group cache directory, the preference store and the payment
 * helper that many actions rely on. The view also pushes events to the page through requestExec:
 * back presses, push messages, update states and location changes. Each event is tagged with the
 * group name.
 */
package com.dratavia.ideallife.view

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import android.support.v7.app.AppCompatActivity
import android.util.AttributeSet
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.VibrateUtils
import com.github.salomonbrys.kotson.jsonObject
import com.github.salomonbrys.kotson.set
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.dratavia.ideallife.App
import com.dratavia.ideallife.AppConfig
import com.dratavia.ideallife.BuildConfig
import com.dratavia.ideallife.activity.LinkActivity
import com.dratavia.ideallife.activity.MainActivity
import com.dratavia.ideallife.activity.MiniAppActivity
import com.dratavia.ideallife.dialog.ImageLongPressedActionSheetDialog
import com.dratavia.ideallife.event.MainWebInitedEvent
import com.dratavia.ideallife.helper.JPushHelper
import com.dratavia.ideallife.helper.LocationHelper
import com.dratavia.ideallife.launch.LaunchAdverts
import com.dratavia.ideallife.manager.MrActivityManager
import com.dratavia.ideallife.pay.IPayView
import com.dratavia.ideallife.pay.PayImpl
import com.dratavia.ideallife.updater.UpdateState
import com.dratavia.ideallife.updater.Updater
import com.dratavia.ideallife.utils.CommonBusinessUtils
import com.dratavia.ideallife.utils.GsonUtils
import com.sollenia.sdk.helper.AlbumHelper
import com.sollenia.sdk.helper.ClipboardHelper
import com.sollenia.sdk.helper.NetworkHelper
import com.sollenia.sdk.helper.ShareHelper
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.manager.TimerManager
import com.sollenia.sdk.util.AndroidUtil
import com.sollenia.sdk.util.GsonUtil
import com.sollenia.sdk.util.LocationUtils
import com.sollenia.sdk.util.LogUtil
import com.sollenia.sdk.view.MrWebView
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.net.URLDecoder

/**
 * A MrWebView that adds app-specific JS actions and events, and implements IPayView so that
 * PayImpl can report payment outcomes back to the page.
 */
class BaseWebView : MrWebView, IPayView {
    companion object {
        val TAG = BaseWebView::class.java.simpleName
    }

    /**
     * Set only by register; actions that use mActivity!! throw if register was never called.
     */
    internal var mActivity: AppCompatActivity? = null

    /**
     * Returned to the page unchanged by the "app.openurl" action.
     */
    var openUrl = ""

    /**
     * Id given to register; together with the group it names the preference store.
     */
    private var mId = ""
    /**
     * Per-(group, id) string store that backs the localStorage.* actions; it is null until
     * register succeeds.
     */
    private var mSP: SPUtils? = null

    /**
     * Decides the cache directory, whether local storage is hooked, whether {SANDBOX} paths
     * resolve, and whether JPush and the main-ready event fire.
     */
    internal var mGroup = Group.NONE

    /**
     * Created in register with this view as its IPayView, so Alipay outcomes arrive in
     * onPaySuccess or onPayFail.
     */
    var pay: PayImpl? = null

    /**
     * Status bar height in pixels; "padding.top" divides it by the display density, so 72 px at
     * density 3.0 reports 24.
     */
    var statusBarHeight: Int = 0

    /**
     * Maps a pay action name to the session id of its pending promise; a second call with the same
     * action replaces the earlier id.
     */
    val mActionSessionIdMap = LinkedHashMap<String, Int>()

    /**
     * MAIN gets the bare temp directory and the JPush and ready hooks; every other value gets its
     * own cache subfolder.
     */
    enum class Group {
        NONE, MAIN, MAIN_MODAL, INNER, OUTER, LIGHT, LINK
    }

    private val mWebChromeClient = object : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            if (!title.isNullOrEmpty()) {
                mActivity?.title = title
            }
        }
    }

    /**
     * Built with this view so that page-loading callbacks can reach back into it.
     */
    private val mWebViewClient = BaseWebViewClient(this@BaseWebView)

    /**
     * Runs after the superclass constructor and before any constructor body, so every constructor
     * installs the same clients.
     */
    init {
        setWebViewClient(mWebViewClient)
        setWebChromeClient(BaseWebViewChromeClient(this))
        val webSettings = settings
        // Appends a marker to the default user agent so the page can detect that it is running
        // inside this app.
        webSettings.userAgentString = webSettings.userAgentString + ";openDratavia"
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Returns false and changes nothing when id is empty; otherwise it binds the view to the
     * activity and group and then calls initJSInterface last, once every field it may use is set.
     */
    fun register(activity: AppCompatActivity, id: String, group: Group): Boolean {
        if (id.isEmpty()) {
            return false
        }
        this.mActivity = activity
        this.mId = id
        this.mGroup = group

        // For example, group OUTER gives <tmpdir>/BaseWebView/OUTER, while MAIN uses <tmpdir>
        // itself.
        when (group) {
            BaseWebView.Group.MAIN -> mCacheDir = File(System.getProperty("java.io.tmpdir"))
            else -> mCacheDir = File(System.getProperty("java.io.tmpdir") + "/BaseWebView/" + group.name)
        }
        // Group INNER with id "shop" gives the store "BaseWebView_INNER_shop", so pages in
        // different groups or with different ids never share keys.
        mSP = SPUtils.getInstance("BaseWebView_${group.name}_${id}")
        pay = PayImpl(activity, this)

        // The observer added here is removed in destroy; without that, location updates would keep
        // calling requestExec on a destroyed view.
        LocationHelper.locationObManager.add(mLocationObserver)
        initJSInterface()
        return true
    }

    /**
     * Unregisters from location updates before the WebView itself is torn down.
     */
    override fun destroy() {
        LocationHelper.locationObManager.remove(mLocationObserver)
        super.destroy()
    }

    /**
     * Must be called before the "qq.auth" flow, because onActivityResult ignores results while
     * mTencent is null.
     */
    fun registerTencentSdk(appId: String, context: Context) {
        mTencent = Tencent.createInstance(appId, context)
    }

    /**
     * True for MAIN, INNER, OUTER and LIGHT; false for NONE, MAIN_MODAL and LINK.
     */
    override fun hookLocalStorage(): Boolean {
        return when (mGroup) {
            Group.MAIN, Group.INNER, Group.OUTER, Group.LIGHT -> true
            else -> false
        }
    }

    /**
     * JPush is initialised only for the MAIN group with a registered activity, and before the
     * superclass finishes its own setup.
     */
    override fun onJSInterfaceInit() {
        if (mGroup == Group.MAIN && mActivity != null) {
            JPushHelper.initialize(mActivity!!)
        }
        super.onJSInterfaceInit()
    }

    /**
     * Each event carries the group name so the page can tell which kind of view raised it.
     */
    fun onBackPressed() {
        requestExec("event.button.back", jsonObject("group" to mGroup.name))
    }

    fun onJPushMessage(msg: JsonObject) {
        requestExec("event.jpush.message", jsonObject("group" to mGroup.name), msg)
    }

    fun onJPushNotification(msg: JsonObject) {
        requestExec("event.jpush.notification", jsonObject("group" to mGroup.name), msg)
    }

    fun onJPushNotificationOpen(msg: JsonObject) {
        requestExec("event.jpush.notification.open", jsonObject("group" to mGroup.name), msg)
    }

    /**
     * The state is sent as its enum name string.
     */
    fun onUpdateStateChanged(state: UpdateState) {
        requestExec("event.update.state", jsonObject("group" to mGroup.name), state.name)
    }

    /**
     * Replaced in register; until then it points at the bare temp directory.
     */
    internal var mCacheDir = File(System.getProperty("java.io.tmpdir"))
    /**
     * Root for {SANDBOX} paths, which fixPath resolves only for MAIN and INNER.
     */
    internal var mSandboxDir = File(context.filesDir, "sandbox")

    /**
     * Resolves a page-supplied path and returns "" when the result escapes its base directory.
     * With cache dir /tmp/c, the path "/a/b.txt" becomes /tmp/c/a/b.txt, while "../x" resolves to
     * /tmp/x and so yields "".
     */
    private fun fixPath(path: String): String {
        var base = mCacheDir
        // Leading slashes and backslashes are stripped so the path is always joined under
        // mCacheDir.
        var result = mCacheDir.absoluteFile.toString() + File.separator + path.trimStart('/', '\\')
        when (mGroup) {
            Group.MAIN, Group.INNER -> {
                // Only a path starting with the {SANDBOX} token switches the base. In other groups
                // the token stays literal and the path is checked against the cache directory.
                if (path.startsWith("{SANDBOX}")) {
                    base = mSandboxDir
                    result = path.replace("{SANDBOX}", mSandboxDir.absolutePath)
                }
            }
            else -> {
            }
        }
        // The check uses the chosen base, so a sandbox path must stay inside mSandboxDir.
        return if (isInsideDir(File(result), base)) result else ""
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test; any I/O error counts as outside.
     */
    private fun isInsideDir(file: File, base: File): Boolean {
        return try {
            val basePath = base.canonicalPath
            val filePath = file.canonicalPath
            // The trailing separator stops sibling names from matching: base /data/sandbox does
            // not contain /data/sandbox2/x.
            filePath == basePath || filePath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Adds the {CACHE} and {SANDBOX} directory entries to the page's parameter object so native
     * code receives real paths; when GsonUtil.getJsonObject yields null, null is returned.
     */
    internal fun fixJsonObjectParams(element: JsonElement): JsonObject? {
        val result = GsonUtil.getJsonObject(element)
        result?.apply {
            set("{CACHE}", mCacheDir.absolutePath)
            // Unlike fixPath, MAIN_MODAL also receives the sandbox entry here.
            when (mGroup) {
                Group.MAIN, Group.MAIN_MODAL, Group.INNER -> set("{SANDBOX}", mSandboxDir.absolutePath)
                else -> {
                }
            }
        }
        return result
    }

    /**
     * Handles only the two request codes passed to the Tencent SDK, and only once
     * registerTencentSdk has created mTencent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (mTencent != null && (requestCode == 11101 || requestCode == 10102)) {
            LogUtil.i(TAG, "qq.auth onActivityResult $requestCode")
            // Starts a 5000 ms timer that rejects the pending QQ login if mTencentLoginSessionId
            // is still at or above zero by then, and then marks it -1 so the rejection is sent
            // once.
            if (requestCode == 11101) {
                this.mTencentLoginTimeoutId = TimerManager.timeout({
                    if (this.mTencentLoginSessionId >= 0) {
                        sendRejectResult(this.mTencentLoginSessionId, "ERR_TIMEOUT", "授权超时")
                        this.mTencentLoginSessionId = -1
                    }
                }, 5000L)
            }
            // The result is forwarded to the Tencent SDK with mTencentListener.
            Tencent.onActivityResultData(requestCode, resultCode, data, this.mTencentListener)
        }
    }

    override fun getEnvironment(): String {
        return AppConfig.environment.name
    }

    override fun getAppId(): String {
        return BuildConfig.APPLICATION_ID
    }

    /**
     * Wraps a session id in a CallbackManager callback that resolves, rejects or reports progress
     * for that session, and returns the registered callback id for native helpers to call.
     */
    private fun buildDefaultCallback(sessionId: Int): Int {
        return CallbackManager.build(object : CallbackManager.Callback {
            override fun onSuccess(result: Any?) {
                LogUtil.i(TAG, "buildDefaultCallback success " + Gson().toJson(result))
                sendResolveResult(sessionId, result)
            }

            override fun onFailed(code: String, message: String) {
                LogUtil.i(TAG, "buildDefaultCallback fail code: $code message: $message")
                sendRejectResult(sessionId, code, message)
            }

            override fun onProgress(progress: Int, code: String, message: String) {
                sendProgress(sessionId, progress, code, message)
            }
        })
    }

    /**
     * -1 means no QQ login is waiting; the timeout in onActivityResult checks this value.
     */
    internal var mTencentLoginSessionId = -1
    /**
     * Holds the id returned by TimerManager.timeout for the pending login timer.
     */
    internal var mTencentLoginTimeoutId = -1L

    internal var mTencent: Tencent? = null
    /**
     * Logs each outcome only; this listener settles no session.
     */
    private val mTencentListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            LogUtil.i(TAG, "qq.auth onComplete")
        }

        override fun onError(e: UiError?) {
            LogUtil.i(TAG, "qq.auth onError ${e?.errorMessage}")
        }

        override fun onCancel() {
            LogUtil.i(TAG, "qq.auth onCancel")
        }
    }

    /**
     * Sends every location update to the page as latitude and longitude.
     */
    private val mLocationObserver: (Location) -> Unit = { location ->
        requestExec("event.location.change", jsonObject("group" to mGroup.name),
            jsonObject("latitude" to location.latitude, "longitude" to location.longitude))
    }

    /**
     * Actions starting with "api." go to MainRequestAction before the table is consulted. Any name
     * not matched below falls through to the superclass handler.
     */
    override fun handleJssdkAction(action: String, sessionId: Int, body: JsonObject): String {
        if (action.startsWith("api.")) {
            return makePromiseResult(sessionId, MainRequestAction(this, action, body, sessionId))
        }

        when (action) {

            "ble.list" -> {
                TODO()
            }
            "ble.connect" -> {
                TODO()
            }
            "ble.disconnect" -> {
                TODO()
            }
            "app.version" -> {
                // Normal results hand the value back at once; promise results finish later through
                // the session id.
                return makeNormalResult(sessionId, BuildConfig.VERSION_NAME)
            }
            "app.id" -> {
                return makeNormalResult(sessionId, BuildConfig.APPLICATION_ID)
            }
            "jpush.alias" -> {
                return makePromiseResult(sessionId, BaseWebViewJPushAliasAction(this, body, sessionId))
            }
            "device.vibrate" -> {
                VibrateUtils.vibrate(25L)
                return makeNormalResult(sessionId, true)
            }
            "app.web.version" -> {
                return makeNormalResult(sessionId, Updater.getInstance().getMainAppVersion())
            }
            "app.web.ready" -> {
                // Only the MAIN group posts the ready event; the other groups just receive true.
                if (mGroup == Group.MAIN) {
                    EventBus.getDefault().post(MainWebInitedEvent())
                }
                return makeNormalResult(sessionId, true)
            }
            "app.web.type" -> {
                return makeNormalResult(sessionId, this.mGroup.name)
            }
            "location.get.last" -> {
                return makeNormalResult(sessionId, LocationHelper.getLastLocationJsonObject())
            }
            "device.id" -> {
                return makeNormalResult(sessionId, App.deviceId)
            }
            "device.model" -> {
                return makeNormalResult(sessionId, Build.MODEL)
            }
            "device.os" -> {
                return makeNormalResult(sessionId, "Android")
            }
            "padding.top" -> {
                // Status bar height converted from pixels to dp
                return makeNormalResult(sessionId, (statusBarHeight / resources.displayMetrics.density).toInt())
            }
            "padding.bottom" -> {
                return makeNormalResult(sessionId, 0)
            }
            "app.exit" -> {
                // This case returns nothing itself, so after App.exit() control continues to the
                // superclass handler.
                App.exit()
            }
            "app.debug" -> {
                return makeNormalResult(sessionId, false)
            }
            "system.isAppInstalled" -> {
                // Any failure, such as a missing or non-string params value or no registered
                // activity, reports false.
                return try {
                    makeNormalResult(sessionId, AndroidUtil.isAppInstalled(mActivity!!, body["params"].asString))
                } catch (e: Exception) {
                    makeNormalResult(sessionId, false)
                }
            }
            "wechat.isInstalled" -> {
                return makeNormalResult(sessionId, AndroidUtil.isAppInstalled(mActivity!!, "com.tencent.mm"))
            }
            "qq.isInstalled" -> {
                return makeNormalResult(sessionId, AndroidUtil.isAppInstalled(mActivity!!, "com.tencent.mobileqq"))
            }
            "localStorage.setItem" -> {
                // A failing step, such as missing params or key or an unregistered store, reports
                // false instead of throwing.
                return try {
                    val params = body["params"].asJsonObject
                    val key = params["key"].asString
                    // A missing value is stored as the string "undefined", which matches what
                    // getItem returns for an absent key.
                    val value = if (params.has("value")) params["value"].asString else "undefined"
                    mSP!!.put(key, value)
                    makeNormalResult(sessionId, true)
                } catch (e: Exception) {
                    makeNormalResult(sessionId, false)
                }
            }
            "localStorage.getItem" -> {
                return try {
                    val key = body["params"].asJsonObject["key"].asString
                    // Values always come back as strings, so a stored number reads back as its
                    // text.
                    val value = mSP!!.getString(key, "undefined") ?: "undefined"
                    makeNormalResult(sessionId, value)
                } catch (e: Exception) {
                    makeNormalResult(sessionId, "undefined")
                }
            }
            "localStorage.clear" -> {
                // Clears only this view's (group, id) store.
                mSP!!.clear()
                return makeNormalResult(sessionId, true)
            }
            "localStorage.removeItem" -> {
                return try {
                    mSP!!.remove(body["params"].asJsonObject["key"].asString)
                    makeNormalResult(sessionId, true)
                } catch (e: Exception) {
                    makeNormalResult(sessionId, false)
                }
            }
            "miniapp.cache" -> {
                // A missing or invalid web id yields an empty object.
                return makeNormalResult(sessionId, try {
                    val webId = body["params"].asString
                    MiniAppActivity.getCache(webId)
                } catch (e: Exception) {
                    JsonObject()
                })
            }
            "app.openurl" -> {
                return makeNormalResult(sessionId, this.openUrl)
            }

            "wechat.auth" -> {
                return makePromiseResult(sessionId, BaseWebViewWechatAuthAction(this, sessionId))
            }

            "qq.auth" -> {
                return makePromiseResult(sessionId, BaseWebViewQqLoginAction(this, sessionId))
            }

            "app.callWeiXinPay" -> {
                // The session id is stored before the SDK call so that a later result can find the
                // promise.
                return makePromiseResult(sessionId) {
                    // onPaySuccess and onPayFail settle only "app.callAliPay", so the WeChat entry
                    // is not settled by either of them.
                    mActionSessionIdMap["app.callWeiXinPay"] = sessionId
                    val data = GsonUtils.fromJson(body["params"].toString(), JsonObject::class.java)
                    callWechatPay(data)
                }
            }


            "app.callAliPay" -> {
                return makePromiseResult(sessionId) {
                    mActionSessionIdMap["app.callAliPay"] = sessionId
                    val data = GsonUtils.fromJson(body["params"].toString(), JsonObject::class.java)
                    callAliPay(data)
                }
            }

            "app.callGaoDeMap" -> {
                // With the navigation app installed, the deep link in callAmap is opened.
                // Otherwise a web navigation URI is opened in whatever handles ACTION_VIEW.
                val data = GsonUtils.fromJson(body["params"].toString(), JsonObject::class.java)
                if (CommonBusinessUtils.isApplicationAvailable(mActivity!!, "com.autonavi.minimap")) {
                    callAmap(data)
                } else {
                    LogUtil.e("Weilan", "未能调起高德地图")
                    // The web URI lists longitude before latitude: dlat "39.9", dlon "116.4" and
                    // dname "A B" give to=116.4,39.9,A%20B.
                    val lat = data.get("dlat").asString
                    val lon = data.get("dlon").asString
                    val dname = data.get("dname").asString

                    // The destination name is percent-encoded so spaces and other reserved
                    // characters survive in the query.
                    val uri = Uri.parse("https://uri.amap.com/navigation?to=$lon,$lat,${Uri.encode(dname)}&callnative=1")
                    val intent = Intent(Intent.ACTION_VIEW, uri)

                    mActivity?.startActivity(intent)
                }
                return makeNormalResult(sessionId, true)
            }

            "http.get" -> {
                return makePromiseResult(sessionId, HttpAction(this, body, sessionId, false))
            }
            "http.post" -> {
                return makePromiseResult(sessionId, HttpAction(this, body, sessionId, true))
            }
            "http.upload" -> {
                return makePromiseResult(sessionId, UploadAction(this, body, sessionId))
            }
            "http.download" -> {
                return makePromiseResult(sessionId, BaseWebViewDownloadAction(this, body, sessionId))
            }
            "zip" -> {
                TODO()
            }
            "unzip" -> {
                return makePromiseResult(sessionId, UnzipAction(this, body, sessionId))
            }
            "qrcode.dataUrl",
            "qrcode.base64" -> {
                return makePromiseResult(sessionId, QrcodeAction(this, body, sessionId))
            }
            "qrcode.image" -> {
                return makePromiseResult(sessionId, BaseWebViewQrcodeImageAction(this, body, sessionId))
            }
            "qrcode.camera" -> {
                return makePromiseResult(sessionId, BaseWebViewQrcodeCameraAction(this, sessionId))
            }
            "photo.picker" -> {
                return makePromiseResult(sessionId, PickerAction(this, body, sessionId))
            }
            "photo.camera" -> {
                return makePromiseResult(sessionId, CameraAction(this, body, sessionId))
            }
            "photo.album" -> {
                return makePromiseResult(sessionId, AlbumAction(this, body, sessionId))
            }
            "photo.save.album" -> {
                return makePromiseResult(sessionId) {
                    AlbumHelper.save(mActivity!!, GsonUtil.getString(body["params"]), buildDefaultCallback(sessionId))
                }
            }
            "image.dataurl" -> {
                return makePromiseResult(sessionId) {
                    AlbumHelper.toDataUrl(mActivity!!, GsonUtil.getJsonObject(body["params"]), buildDefaultCallback(sessionId))
                }
            }
            "clipboard.get" -> {
                return makeNormalResult(sessionId, ClipboardHelper.get())
            }
            "clipboard.clear" -> {
                ClipboardHelper.clear()
                return makeNormalResult(sessionId, true)
            }
            "clipboard.set" -> {
                ClipboardHelper.set(GsonUtil.getString(body["params"]))
                return makeNormalResult(sessionId, true)
            }
            "share.wechat.friends" -> {
                return makePromiseResult(sessionId) {
                    ShareHelper.wxFriends(mActivity!!, GsonUtil.getJsonObject(body["params"]), buildDefaultCallback(sessionId))
                }
            }
            "share.wechat.timeline" -> {
                return makePromiseResult(sessionId) {
                    ShareHelper.wxTimeline(mActivity!!, GsonUtil.getJsonObject(body["params"]), buildDefaultCallback(sessionId))
                }
            }
            "share.wechat.favorite" -> {
                return makePromiseResult(sessionId) {
                    ShareHelper.wxFavorite(mActivity!!, GsonUtil.getJsonObject(body["params"]), buildDefaultCallback(sessionId))
                }
            }
            "share.picker" -> {
                return makePromiseResult(sessionId) {
                    ShareHelper.picker(mActivity!!, GsonUtil.getJsonObject(body["params"]), buildDefaultCallback(sessionId))
                }
            }
            "location.authorized" -> {
                return makeNormalResult(sessionId, PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION))
            }
            "location.enabled" -> {
                return makeNormalResult(sessionId, LocationUtils.isLocationEnabled())
            }
            "nav.pop" -> {
                MrActivityManager.pop()
                return makeNormalResult(sessionId, true)
            }
            "nav.main" -> {
                MainActivity.show()
                return makeNormalResult(sessionId, true)
            }
            "nav.miniapp" -> {
                return makePromiseResult(sessionId) {
                    MiniAppActivity.show(context, GsonUtil.getJsonObject(body["params"]), fixPath("{SANDBOX}"), buildDefaultCallback(sessionId))
                }
            }
            "nav.link" -> {
                return makePromiseResult(sessionId) {
                    LinkActivity.show(context, GsonUtil.getJsonObject(body["params"]), buildDefaultCallback(sessionId))
                }
            }
            "network.type" -> {
                return makeNormalResult(sessionId, NetworkHelper.type)
            }
            "network.isReachable" -> {
                return makeNormalResult(sessionId, NetworkHelper.isReachable)
            }
            "ai" -> {
                return makePromiseResult(sessionId, BaseWebViewAiQrcodeAction(this, body, sessionId))
            }
            "cache.clear" -> {
                return makePromiseResult(sessionId, BaseWebViewCacheClearAction(this, sessionId))
            }
            "cache.size" -> {
                return makePromiseResult(sessionId, BaseWebViewCacheSizeAction(this, sessionId))
            }
            "screen.ratio" -> {
                // Always long side over short side, so the ratio is at least 1: 1080 x 2340 gives
                // about 2.17 in either orientation.
                val width = ScreenUtils.getScreenWidth().toFloat()
                val height = ScreenUtils.getScreenHeight().toFloat()
                // The "screen.app" variant below applies the same rule to the app's window size.
                return makeNormalResult(sessionId, if (width > height) width / height else height / width)
            }
            "screen.widthPixels" -> {
                return makeNormalResult(sessionId, ScreenUtils.getScreenWidth())
            }
            "screen.heightPixels" -> {
                return makeNormalResult(sessionId, ScreenUtils.getScreenHeight())
            }
            "screen.density" -> {
                return makeNormalResult(sessionId, resources.displayMetrics.density)
            }
            "screen.xdpi" -> {
                return makeNormalResult(sessionId, resources.displayMetrics.xdpi)
            }
            "screen.ydpi" -> {
                return makeNormalResult(sessionId, resources.displayMetrics.ydpi)
            }
            "screen.app.ratio" -> {
                val width = ScreenUtils.getAppScreenWidth().toFloat()
                val height = ScreenUtils.getAppScreenHeight().toFloat()
                return makeNormalResult(sessionId, if (width > height) width / height else height / width)
            }
            "screen.app.widthPixels" -> {
                return makeNormalResult(sessionId, ScreenUtils.getAppScreenWidth())
            }
            "screen.app.heightPixels" -> {
                return makeNormalResult(sessionId, ScreenUtils.getAppScreenHeight())
            }
            "adv.launch.show" -> {
                // Directory tokens are added to the params so the advert code receives resolved
                // cache and sandbox paths.
                return makePromiseResult(sessionId) {
                    LaunchAdverts.getInstance().show(fixJsonObjectParams(body["params"]), buildDefaultCallback(sessionId))
                }
            }
            "file.isDirectory" -> {
                // An empty path reports false without touching the file system; any other path
                // passes through fixPath's containment check first.
                val path = GsonUtil.getString(body["params"])
                return makeNormalResult(sessionId, if (path.isEmpty()) false else File(fixPath(path)).isDirectory)
            }
            "file.exists" -> {
                val path = GsonUtil.getString(body["params"])
                return makeNormalResult(sessionId, if (path.isEmpty()) false else File(fixPath(path)).exists())
            }
            "image.long.pressed" -> {
                // Shows an action sheet for the pressed image; the chosen option settles the
                // promise through the default callback.
                return makePromiseResult(sessionId) {
                    ImageLongPressedActionSheetDialog().initialize(
                        GsonUtil.getString(body["params"]),
                        buildDefaultCallback(sessionId)
                    ).show(mActivity!!.supportFragmentManager, null)
                }
            }
        }
        return super.handleJssdkAction(action, sessionId, body)
    }

    /**
     * Removing the entry before resolving means a repeated success callback finds nothing and
     * sends no second result.
     */
    override fun onPaySuccess() {
        mActionSessionIdMap.remove("app.callAliPay")?.let { sendResolveResult(it) }
    }

    /**
     * Rejects the pending Alipay promise with code FAILURE, using the same remove-then-settle
     * order.
     */
    override fun onPayFail() {
        mActionSessionIdMap.remove("app.callAliPay")?.let { sendRejectResult(it, "FAILURE", "支付失败") }
    }

    /**
     * The order string arrives URL-encoded from the page and is decoded as UTF-8; charset names
     * are matched without regard to case.
     */
    private fun callAliPay(data: JsonObject) {
        var orderData = URLDecoder.decode(data.get("order").asString, "Utf-8")
        pay?.goToAliPay(orderData)
    }

    /**
     * Builds a route-plan deep link to the destination given by dlat, dlon and dname; any missing
     * field throws before the intent is started.
     */
    private fun callAmap(data: JsonObject) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addCategory(Intent.CATEGORY_DEFAULT)

        intent.data = Uri.parse("amapuri://route/plan/?dlat=${data.get("dlat").asString}&dlon=${data.get("dlon").asString}&dname=${Uri.encode(data.get("dname").asString)}")
        mActivity?.startActivity(intent)
    }

    /**
     * Builds a PayReq from the page's order fields and sends it through a freshly registered
     * IWXAPI instance.
     */
    private fun callWechatPay(data: JsonObject) {
        val api: IWXAPI = WXAPIFactory.createWXAPI(mActivity, "WECHAT_APP_ID_PLACEHOLDER", true)
        api.registerApp("WECHAT_APP_ID_PLACEHOLDER")

        val req = PayReq()
        req.appId = "WECHAT_APP_ID_PLACEHOLDER"
        // When a field is missing, the fields set before it keep their values and the later ones
        // stay unset.
        try {
            req.partnerId = data.get("partnerid").asString
            req.prepayId = data.get("prepayid").asString
            req.nonceStr = data.get("noncestr").asString
            req.timeStamp = data.get("timestamp").asString
            req.packageValue = data.get("package").asString
            req.sign = data.get("sign").asString
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The request is sent even when filling the fields failed.
        api.sendReq(req)
    }

}
