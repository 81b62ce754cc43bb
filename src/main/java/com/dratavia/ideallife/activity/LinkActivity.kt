/*
 * Shows a web page inside the app. The page is opened through show with a JSON object that carries
 * a title and a url, plus a callback id. Invalid input is reported through CallbackManager under
 * that callback id instead of opening the page: null params are rejected before launch, and a
 * missing or non-URL url in onCreate ends in finish. The toolbar back button and system back both
 * step through the web history first, and close the screen only when no history remains.
 */
package com.dratavia.ideallife.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.blankj.utilcode.util.RegexUtils
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dratavia.ideallife.R
import com.dratavia.ideallife.manager.WebViewManager
import com.dratavia.ideallife.view.BaseWebView
import com.sollenia.sdk.activity.BaseActivity
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.GsonUtil
import com.sollenia.sdk.view.MrWebView
import kotlinx.android.synthetic.main.activity_link.*

class LinkActivity : BaseActivity() {

    companion object {
        private val TAG = LinkActivity::class.java.simpleName
        private const val EXTRA_PARAMS = "EXTRA_PARAMS"
        private const val EXTRA_CALLBACK_ID = "EXTRA_CALLBACK_ID"

        /**
         * The params object is turned into a string to travel as an Intent extra, and onCreate
         * parses it back.
         */
        fun show(context: Context, params: JsonObject?, callbackId: Int) {
            if (params == null) {
                CallbackManager.errParamsInvalid(callbackId, "参数不能为空")
                return
            }

            val intent = Intent(context, LinkActivity::class.java)
            intent.putExtra(EXTRA_PARAMS, params.toString())
            intent.putExtra(EXTRA_CALLBACK_ID, callbackId)
            context.startActivity(intent)
        }
    }

    // A value of -1 means no callback id was passed. Errors are then reported under -1.
    private var mCallbackId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        translucentStatusBar()
        lightStatusBar()
        setContentView(R.layout.activity_link)

        try {
            mCallbackId = intent.getIntExtra(EXTRA_CALLBACK_ID, -1)

            // A missing extra parses as an empty object, so the url lookup below yields null and
            // asString throws, which lands in the catch.
            val params = Gson().fromJson<JsonObject>(intent.getStringExtra(EXTRA_PARAMS)
                ?: "{}")

            // Must run before loadUrl so the web view is registered and has its callback before
            // the first page starts.
            initView()
            // The page's own title later replaces this one through onReceivedTitle.
            _title.text = GsonUtil.getString(params.get("title"))

            val url: String = params.get("url").asString
            // A value that RegexUtils.isURL rejects is thrown, so it takes the same error path as
            // a missing url.
            if (RegexUtils.isURL(url)) {
                _web.loadUrl(url)
            } else {
                throw Exception("无效的URL")
            }

        } catch (e: Exception) {
            // An exception without a message is reported with an empty string.
            CallbackManager.errParamsInvalid(mCallbackId, e.message ?: "")
            finish()
        }
    }

    private fun initView() {
        WebViewManager.add(_web)
        _web.register(this, "link", BaseWebView.Group.LINK)
        _back.setOnClickListener {
            if (_web.canGoBack()) {
                _web.goBack()
            } else {
                this.finish()
            }
        }
        _close.setOnClickListener { this.finish() }
        _web.callback = WebCallback()

    }

    // Keeps the toolbar title in step with the loaded page and removes the loading overlay once a
    // page finishes.
    private inner class WebCallback : MrWebView.Callback {

        override fun onReceivedTitle(webView: MrWebView?, title: String?) {
            _title.text = title
        }

        override fun onPageFinished(webView: MrWebView?, url: String?) {
            super.onPageFinished(webView, url)
            // The fade waits 1000 ms and then runs for 500 ms down to alpha 0. The overlay stays
            // in the layout, only transparent, and stays at 0 for later pages.
            _loading_layout.animate().setStartDelay(1000).setDuration(500).alpha(0f)
        }
    }

    // The web view's history is cleared and the view destroyed before the superclass teardown
    // runs.
    override fun onDestroy() {
        _web.clearHistory()
        _web.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Same rule as the toolbar back button: go back through the web history first, and leave
        // the screen only when none remains.
        if (_web.canGoBack()) {
            _web.goBack()
        } else {
            super.onBackPressed()
        }

    }
}
