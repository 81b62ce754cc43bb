/*
 * Hosts a mini app in a web view, using a pool of six activity slots, each tied to its own
 * activity class, that show() reuses or recycles. show() picks the slot already holding the same
 * urlSchemes, otherwise an unused slot, otherwise the least recently used one, which is cleared
 * first; each picked slot moves to the queue's end, so the front is always the oldest. The started
 * activity parses its JSON params in onCreate, builds the entry path from the render type, and
 * loads it. The overridden finish() slides the content down and sends the task to the back, while
 * exit() really finishes.
 */
package com.dratavia.ideallife.activity

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dratavia.ideallife.R
import com.dratavia.ideallife.activity.MainActivity.Companion.EXTRA_ANIM_DURATION
import com.dratavia.ideallife.manager.MrActivityManager
import com.dratavia.ideallife.manager.WebViewManager
import com.dratavia.ideallife.view.BaseWebView
import com.sollenia.sdk.activity.SwipeActivity
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.GsonUtil
import com.sollenia.sdk.util.LogUtil
import com.sollenia.sdk.view.MrWebView

import kotlinx.android.synthetic.main.activity_mini_app.*

import java.lang.ref.WeakReference

open class MiniAppActivity : SwipeActivity() {

    /**
     * FrameLayout that initView wraps around the decor view's original child; the enter and exit
     * animations move its Y, so the whole screen slides together.
     */
    private var mRootView: FrameLayout? = null
    /**
     * One animator is shared by the enter and exit animations; clearRootViewAnim cancels the old
     * one before a new one is built, so two animations never fight over Y.
     */
    private var mRootViewAnimator: ObjectAnimator? = null

    /**
     * 回调Id，使用一次后重置-1
     */
    private var mCallbackId = -1

    /**
     * 请求参数
     */
    private var mGroup = BaseWebView.Group.NONE
    private var mSandbox = ""
    private var mUrlSchemes = ""
    private var mAppId = ""
    private var mAppIdInt = 0
    private var mAppName = ""
    private var mAccountId = 0
    private var mTownId = 0
    private var mPath = "" // 入口页地址
    private var mVersion = "" // 应用版本

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.NoTranslucent)
        super.onCreate(savedInstanceState)
        setTheme(R.style.Translucent) //恢复原来的 Theme
        // Turns off the system transition so that only the root view animation is seen.
        overridePendingTransition(0, 0)
        translucentStatusBar()
        lightStatusBar()

        setContentView(R.layout.activity_mini_app)

        // Any failure below lands in the catch: a missing key, a JSON null read with asInt or
        // asString, or an empty urlSchemes.
        try {
            mCallbackId = intent.getIntExtra(EXTRA_CALLBACK_ID, -1)
            mSandbox = intent.getStringExtra(EXTRA_SANDBOX)
            val params = Gson().fromJson<JsonObject>(intent.getStringExtra(EXTRA_PARAMS))
            // 基础信息
            mUrlSchemes = GsonUtil.getString(params["urlSchemes"])
            if (mUrlSchemes.isEmpty()) throw Exception("urlSchemes不能为空")
            mVersion = GsonUtil.getString(params["versions"])
            mAppIdInt = params["id"].asInt
            // A JSON null appId becomes "" and a null accountId becomes -1; both go into the
            // register key in initView.
            mAppId = if (params["appId"].isJsonNull) {
                ""
            } else {
                params["appId"].asString
            }
            mAppName = GsonUtil.getString(params["applyName"])
            mAccountId = if (params["accountId"].isJsonNull) {
                -1
            } else {
                params["accountId"].asInt
            }
            mTownId = params["townId"].asInt
            mPath = GsonUtil.getString(params["path"]).replace("{SANDBOX}", mSandbox)
            // 渲染类型 INNER-使用文件  OUTER-使用文件  LIGHT-使用链接
            mGroup = when (params["applyType"].asString) {
                "ABROAD" -> BaseWebView.Group.OUTER
                "INNER" -> BaseWebView.Group.INNER
                "LIGHT" -> BaseWebView.Group.LIGHT
                else -> BaseWebView.Group.NONE
            }
            // applyType "ABROAD" maps to OUTER; an unknown type gives NONE, which keeps the path
            // as is.
            if (mGroup == BaseWebView.Group.INNER
                || mGroup == BaseWebView.Group.OUTER) mPath = "file://$mPath"
            // LIGHT ignores the substituted path and loads the url field instead.
            if (mGroup == BaseWebView.Group.LIGHT) mPath = params["url"].asString
            // Runs only after every field has parsed; the base implementation does nothing.
            cache(this@MiniAppActivity, params)
        } catch (e: Exception) {
            // Reports the error, resets the slot for this concrete class and leaves through
            // exit(), skipping the slide animation, because the root view does not exist yet.
            CallbackManager.errParamsInvalid(mCallbackId, e.message ?: "")
            clearCache(this@MiniAppActivity)
            exit()
            return
        }

        // 首次初始化不做进场动画
        intent.putExtra(EXTRA_ANIM_DURATION, 0)

        initView()
        // Reads back the 0 duration just stored, so the first launch places the root at y 0 with
        // no slide.
        initEnterAnim()
        LogUtil.i(TAG, mPath)
        _web.loadUrl(mPath)
    }

    /**
     * A reused slot comes here instead of onCreate; the new callback id is kept for onResume, and
     * the enter animation plays again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        mCallbackId = intent.getIntExtra(EXTRA_CALLBACK_ID, -1)
        initEnterAnim()
    }

    /**
     * Success is reported once per pending id; later resumes pass -1.
     */
    override fun onResume() {
        super.onResume()
        // 回调前端
        CallbackManager.success(mCallbackId)
        mCallbackId = -1
    }

    override fun onDestroy() {
        // History is cleared and the web view destroyed before super.onDestroy tears down the
        // window.
        _web.clearHistory()
        _web.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        goBack()
    }

    private fun initView() {
        WebViewManager.add(_web)
        // Example key: appId "a1", townId 3 and a null accountId give
        // "appIda1_townId3_accountId-1".
        _web.register(this, "appId${mAppId}_townId${mTownId}_accountId$mAccountId", mGroup)
        _web.callback = object : MrWebView.Callback {
            override fun onPageStarted(webView: MrWebView?, url: String?, favicon: Bitmap?) {
                // The loading overlay fades in over 300 ms when each page starts and fades out
                // when it finishes.
                _loading_layout.animate()
                    .setDuration(300)
                    .alpha(1f)
            }

            override fun onPageFinished(webView: MrWebView?, url: String?) {
                _loading_layout.animate()
                    .setDuration(300)
                    .alpha(0f)
            }
        }

        // 标题为应用的名称
        _title.text = mAppName

        // "返回"按钮
        _back.setOnClickListener { goBack() }

        // "关闭"按钮
        _close.setOnClickListener { finish() }

        // INNER and OUTER collapse the title bar to zero height and hide its shadow; LIGHT and
        // NONE keep it.
        when (mGroup) {
        // 隐藏顶部状态栏
            BaseWebView.Group.OUTER, BaseWebView.Group.INNER -> {
                _bar.layoutParams.height = 0
                _bar_shadow.visibility = View.GONE
            }
            else -> {
            }
        }

        // 用新的FrameLayout包裹原内容视图，作为进退场动画的根视图
        mRootView = FrameLayout(this)
        // The child must be removed from the decor view before it is added to mRootView, because a
        // view can have only one parent; mRootView then takes over the child's old layout params.
        val content = window.decorView as ViewGroup
        val contentView = content.getChildAt(0)
        val contentLp = contentView.layoutParams
        val p = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        content.removeView(contentView)
        mRootView?.addView(contentView, p)
        content.addView(mRootView, contentLp)
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun initEnterAnim() {
        // 清除之前的动画
        clearRootViewAnim()
        // Defaults to 500 ms when the extra is missing; removing it means a later call with no new
        // value slides for 500 ms.
        val enterAnimDuration = intent.getIntExtra(EXTRA_ANIM_DURATION, 500)
        intent.removeExtra(EXTRA_ANIM_DURATION)
        // 是否需要进场动画
        if (enterAnimDuration > 0) {
            // Starts one screen height below, e.g. y 1920 on a 1920-pixel display. The animator is
            // posted so that it starts after layout, then moves Y to 0.
            mRootView?.y = resources.displayMetrics.heightPixels.toFloat()
            mRootView?.x = 0f
            // 开始进场动画
            mRootView?.post {
                mRootViewAnimator = ObjectAnimator
                    .ofFloat(mRootView, "Y", mRootView!!.y, 0f) // 进场以y为准
                mRootViewAnimator?.duration = enterAnimDuration.toLong()
                mRootViewAnimator?.start()
            }
        } else {
            mRootView?.y = 0f
            mRootView?.x = 0f
        }
    }

    /**
     * Listeners are removed first because cancel() also fires onAnimationEnd, which would
     * otherwise run the exit listener's pop and moveTaskToBack.
     */
    private fun clearRootViewAnim() {
        mRootViewAnimator?.removeAllListeners()
        mRootViewAnimator?.cancel()
    }

    /**
     * 返回，有两种情况
     * 1，网页可返回，执行网页返回
     * 2，网页不可返回，销毁页面
     */
    private fun goBack() {
        // LIGHT walks the web history and, when none is left, uses the superclass back handling;
        // the other groups hand the whole back press to the web view.
        when (mGroup) {
            BaseWebView.Group.LIGHT -> {
                if (_web.canGoBack()) {
                    _web.goBack()
                } else {
                    super.onBackPressed()
                }
            }
            else -> {
                _web.onBackPressed()
            }
        }
    }

    /**
     * Calls the real finish and bypasses the animated override; the error path and Cache.clear use
     * it.
     */
    fun exit() {
    // clearCache的finish不能覆写,在这里使用退出
        super.finish()
    }

    @SuppressLint("ObjectAnimatorBinding")
    override fun finish() {
        // Once exit() has really finished, this does nothing; otherwise each call restarts the
        // slide from the current Y to the screen height over 500 ms.
        if (!isFinishing) {
            clearRootViewAnim() // 清除之前的动画
            // 退场
            mRootViewAnimator = ObjectAnimator
                .ofFloat(mRootView, "Y", mRootView!!.y, resources.displayMetrics.heightPixels.toFloat()) // 退场也以y为准
            mRootViewAnimator?.duration = 500
            mRootViewAnimator?.addListener(object : Animator.AnimatorListener {
                // The activity is not finished here; it stays alive in the background, so its pool
                // slot still counts as used.
                override fun onAnimationEnd(animation: Animator) {
                    // 出栈
                    MrActivityManager.pop(this@MiniAppActivity)
                    // 置入后台
                    moveTaskToBack(true)
                }

                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            mRootViewAnimator?.start()
        }
    }

    protected open fun cache(activity: MiniAppActivity, params: JsonObject) {
    }

    companion object {
        private val TAG = MiniAppActivity::class.java.simpleName
        const val EXTRA_PARAMS = "EXTRA_PARAMS" // String类型，新页面的参数
        const val EXTRA_CALLBACK_ID = "EXTRA_CALLBACK_ID" // int类型，新页面的回调ID
        const val EXTRA_SANDBOX = "EXTRA_SANDBOX" // String类型，用于替换入口路径中的{SANDBOX}
        /**
         * Slots are kept least recently used first; six live activities at most.
         */
        private val sCacheQueue = arrayListOf(MiniApp1Activity, MiniApp2Activity, MiniApp3Activity, MiniApp4Activity, MiniApp5Activity, MiniApp6Activity)

        /**
         * Clears every slot, exiting each live activity, without changing the order.
         */
        fun clearCache() {
            sCacheQueue.forEach { it.clear() }
        }

        private fun clearCache(activity: MiniAppActivity) {
            val cache = sCacheQueue.find { it.cls == activity.javaClass }
            clearCache(cache)
        }

        /**
         * A null slot is ignored; otherwise the slot is cleared and moved to the end.
         */
        private fun clearCache(cache: Cache?) {
            if (cache != null) {
                cache.clear()
                sCacheQueue.remove(cache)
                sCacheQueue.add(cache)
            }
        }

        /**
         * An empty urlSchemes returns an empty object, so it cannot match cleared slots, whose
         * urlSchemes is also "".
         */
        fun getCache(urlSchemes: String): JsonObject {
            return if (urlSchemes.isEmpty()) JsonObject() else sCacheQueue.find { it.urlSchemes == urlSchemes }?.params ?: JsonObject()
        }

        fun show(context: Context, params: JsonObject?, sandbox: String, callbackId: Int) {
            if (params == null) {
                CallbackManager.errParamsInvalid(callbackId, "参数不能为空")
                return
            }
            // A missing or non-string urlSchemes is reported as invalid params and nothing is
            // started.
            val urlSchemes = try {
                params["urlSchemes"].asString
            }catch (e:Exception){
                CallbackManager.errParamsInvalid(callbackId)
                return
            }
            var cache = sCacheQueue.find { it.urlSchemes == urlSchemes }
            // newInstance drops the matching slot, exiting its activity, so a fresh slot is chosen
            // below.
            if (GsonUtil.getBoolean(params["newInstance"])) {
                clearCache(cache)
                cache = null
            } else if (cache != null) {
                sCacheQueue.remove(cache)
                sCacheQueue.add(cache)
            }
            var duration = 500
            // hasUsed also clears slots whose activity is gone. Example: with six live apps A to F
            // in that order, opening G evicts and clears A's slot. A fresh slot gets duration 0; a
            // reused slot gets 500, which onNewIntent plays.
            if (cache == null) {
                // 缓存的Activity不存在，尝试获取一个没有使用过的Cache
                cache = sCacheQueue.find { it.hasUsed() != true }
                if (cache == null) {
                    // 没有可用的Cache，提前销毁最久未使用的Cache
                    cache = sCacheQueue.first()
                    clearCache(cache)
                } else {
                    sCacheQueue.remove(cache)
                    sCacheQueue.add(cache)
                }
                duration = 0
            }

            // Params travel as a JSON string and are parsed again in onCreate.
            context.startActivity(Intent(context, cache.cls).apply {
                putExtra(EXTRA_PARAMS, params.toString())
                putExtra(EXTRA_SANDBOX, sandbox)
                putExtra(EXTRA_CALLBACK_ID, callbackId)
                putExtra(EXTRA_ANIM_DURATION, duration)
            })
        }

    }

    /**
     * One pool slot tied to a fixed activity class; the activity is held weakly, so the slot does
     * not keep it alive.
     */
    open class Cache(val cls: Class<*>) {
        var instance: WeakReference<MiniAppActivity>? = null
        var urlSchemes: String = ""
        var params: JsonObject? = null

        /**
         * Has a side effect: a slot whose activity has been collected is cleared before it reports
         * false.
         */
        fun hasUsed(): Boolean {
            // activity销毁了，就清空Cache
            if (instance?.get() == null)  {
                clear()
                return false
            }
            return true
        }

        /**
         * Records the activity, params and urlSchemes that show and getCache look up.
         */
        fun use(activity:MiniAppActivity,params:JsonObject){
            this.instance = WeakReference<MiniAppActivity>(activity)
            this.params = params
            this.urlSchemes = GsonUtil.getString(params["urlSchemes"])
        }

        fun clear() {
            // Ends any live activity with exit() before the fields are reset, so no slot is left
            // pointing at a running app.
            instance?.get()?.exit()
            this.urlSchemes = ""
            this.params = null
            this.instance = null
        }
    }
}
