/*
 * Hosts the main web view together with a launch fragment, an updater fragment and an address
 * field whose text can be loaded into the web view. onCreate runs initView first, which commits
 * both fragments, wires the page callbacks and the field, and loads the field's URL. It then hands
 * the updater fragment to Updater, subscribes to EventBus and app status changes, and loads
 * Updater's index URL. Updater starts on a LaunchFinishEvent and on every return to the
 * foreground, and each URL it renders goes to the same web view.
 */
package com.dratavia.ideallife.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.dratavia.ideallife.App
import com.dratavia.ideallife.R
import com.dratavia.ideallife.helper.LocationHelper
import com.dratavia.ideallife.launch.LaunchFinishEvent
import com.dratavia.ideallife.launch.LaunchFragment
import com.dratavia.ideallife.manager.WebViewManager
import com.dratavia.ideallife.updater.Updater
import com.dratavia.ideallife.updater.UpdaterFragment
import com.dratavia.ideallife.view.BaseWebView
import com.sollenia.sdk.activity.BaseActivity
import com.sollenia.sdk.util.LogUtil
import com.sollenia.sdk.view.MrWebView

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {
    companion object {
        val TAG = MainActivity::class.java.simpleName

        private const val INDEX_MAIN = "file:///android_asset/main/index.html"
        private const val INDEX_JSSDK = "file:///android_asset/jssdk/jssdkDemo.html"

        /**
         * Written only by the go button handler, so URLs loaded through Enter or Done are not
         * remembered.
         */
        private var SP_KEY_URL = "SP_KEY_URL"//保存上次请求网址

        const val EXTRA_ANIM_DURATION = "EXTRA_ANIM_DURATION"

        /**
         * Starts from the application context, which is why FLAG_ACTIVITY_NEW_TASK is required.
         */
        fun show() {
            val intent = Intent(App.default, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            App.default.startActivity(intent)
        }
    }

    /**
     * Preferences file named "MainActivity" that holds only the address field's last URL.
     */
    private val mSP = SPUtils.getInstance("MainActivity")
    private val mLaunchFragment = LaunchFragment()
    /**
     * The same instance is committed into its container in initView and then passed to
     * Updater.initialize.
     */
    private var mUpdaterFragment = UpdaterFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        translucentStatusBar()
        lightStatusBar()
        setContentView(R.layout.activity_main)
        initView()
        Updater.getInstance().initialize(mUpdaterFragment)
        EventBus.getDefault().register(this)
        AppUtils.registerAppStatusChangedListener(this, mAppStatusChangedListener)
        _web.loadUrl(Updater.getInstance().getIndexUrl())
        // Set to an empty string when the intent carries no data, for example when started through
        // show().
        _web.openUrl = intent?.dataString ?: ""
    }

    override fun onResume() {
        super.onResume()
        _body.invalidate()
    }

    /**
     * Listeners are removed before the web view is destroyed, and super runs last.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        AppUtils.unregisterAppStatusChangedListener(this)
        _web.clearHistory()
        _web.destroy()
        super.onDestroy()
    }

    private fun initView() {
        // Posted so it runs after layout, when paddingTop is final; a paddingTop of 72 gives a
        // topMargin of -72 and a statusBarHeight of 72.
        _body.post {
            (_body.layoutParams as FrameLayout.LayoutParams).apply { topMargin = -_body.paddingTop }.also { _body.layoutParams = it }
            _web.statusBarHeight = _body.paddingTop
        }
        supportFragmentManager.beginTransaction().replace(R.id._launch_container, mLaunchFragment).commit()
        supportFragmentManager.beginTransaction().replace(R.id._updater_container, mUpdaterFragment).commit()
        WebViewManager.setMain(_web)
        _web.register(this, "main", BaseWebView.Group.MAIN)
        _web.registerTencentSdk("YOUR_TENCENT_APP_ID", this)
        // Fades the loading views in and the go button out over 300 ms while a page loads, and
        // disables go until the page finishes.
        _web.callback = object : MrWebView.Callback {
            override fun onPageStarted(webView: MrWebView?, url: String?, favicon: Bitmap?) {
                _web_loading.animate().setDuration(300).alpha(1f)
                _loading.animate().setDuration(300).alpha(1f)
                _go.animate().setDuration(300).alpha(0f)
                _go.isEnabled = false
            }

            override fun onPageFinished(webView: MrWebView?, url: String?) {
                _web_loading.animate().setDuration(300).alpha(0f)
                _loading.animate().setDuration(300).alpha(0f)
                _go.animate().setDuration(300).alpha(1f)
                _go.isEnabled = true
            }
        }
        // Falls back to INDEX_JSSDK when nothing has been saved yet.
        _url.setText(mSP.getString(SP_KEY_URL, INDEX_JSSDK))
        _url.setOnKeyListener { v, keyCode, event ->
            when (keyCode) {
                // Returning true consumes the key so the field does not also handle Enter. The page
                // loads on key-down only, not again on key-up.
                KeyEvent.KEYCODE_ENTER -> run { if (event.action == KeyEvent.ACTION_DOWN) loadUrl();true }
                else -> false
            }
        }
        // The keyboard's Done action loads the field's URL the same way Enter does, again without
        // saving it.
        _url.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> run { loadUrl();true }
                else -> false
            }
        }
        // Zero height hides the address bar, but its listeners stay attached.
        _url_layout.layoutParams.height = 0
        _loading.let { it.alpha = 0f }
        // Runs before onCreate loads Updater's index URL.
        loadUrl()
        _go.setOnClickListener {

            // An empty field is replaced before saving, so the stored URL is never empty.
            if (_url.text.toString().isEmpty())
                _url.setText(INDEX_JSSDK)
            mSP.put(SP_KEY_URL, _url.text.toString())
            loadUrl()
        }
    }

    /**
     * super is not called; the web view alone decides what Back does.
     */
    override fun onBackPressed() {
        _web.onBackPressed()
    }

    private fun loadUrl() {
        val url = _url.text.toString()
        _web.loadUrl(url)
    }

    /**
     * Every call starts Updater again, and each rendered URL replaces the current page.
     */
    private fun startUpdater() {
        Updater.getInstance().start(object : Updater.Callback {
            override fun render(finalUrl: String?) {
                _web.loadUrl(finalUrl)
            }
        })
    }

    /**
     * The web view receives the result before the base activity does.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        _web.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Registered in onCreate and removed in onDestroy; location listening runs only while the app
     * is in the foreground.
     */
    private val mAppStatusChangedListener = object : Utils.OnAppStatusChangedListener {
        override fun onForeground() {
            startUpdater()
            LocationHelper.register()
        }

        override fun onBackground() {
            LocationHelper.unregister()
        }
    }

    /**
     * MAIN thread mode is required because startUpdater may load a URL into the web view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LaunchFinishEvent) {
        LogUtil.i(TAG, event.toString())
        startUpdater()
    }
}
