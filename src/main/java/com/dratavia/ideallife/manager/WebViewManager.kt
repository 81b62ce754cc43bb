/*
 * Tracks a main WebView and a list of additional WebViews through weak references, so the registry
 * does not keep views alive. all combines the live main view with the live listed ones. Entries in
 * mList whose views were collected are never removed and are only skipped when read.
 */
package com.dratavia.ideallife.manager

import com.dratavia.ideallife.view.BaseWebView
import java.lang.ref.WeakReference

object WebViewManager {

    /**
     * 当前活动的主WebView
     */
    private var mMain: WeakReference<BaseWebView>? = null

    /**
     * 所有活动的WebView
     */
    private val mList = ArrayList<WeakReference<BaseWebView>>()

    fun setMain(webView: BaseWebView) {
        mMain = WeakReference(webView)
    }

    /**
     * LINK 或主 WebView
     */
    val main: BaseWebView? get() {
        // Reading main clears mMain once its view has been collected, so later reads skip get().
        return if (mMain != null) {
            mMain!!.get().apply {
                if (this == null) {
                    mMain = null
                }
            }
        } else null
    }

    /**
     * MiniApp
     */
    fun add(webView: BaseWebView) {
        // Uses contains, which checks with == against live references, so the same view is not
        // added twice.
        if (contains(webView)) {
            return
        }
        mList.add(WeakReference(webView))
    }

    /**
     * 主 WebView 与 add 过且仍存活的 WebView
     */
    val all: List<BaseWebView> get() = listOfNotNull(main) + mList.mapNotNull { it.get() }

    fun contains(webView: BaseWebView): Boolean {
        for (it in mList) {
            if (it.get() == webView) {
                return true
            }
        }
        return false
    }

}
