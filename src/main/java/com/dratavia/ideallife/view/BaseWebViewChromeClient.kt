/*
 * Turns page alert() calls into native dialogs and passes page title changes on to view.callback.
 */
package com.dratavia.ideallife.view

import android.support.v7.app.AlertDialog
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

class BaseWebViewChromeClient(private val view: BaseWebView) : WebChromeClient() {

    override fun onJsAlert(webView: WebView?, title: String?, message: String?, result: JsResult?): Boolean {
        // Confirming first lets the page's alert() return at once, without waiting for the dialog
        // to close.
        result?.confirm()
        AlertDialog.Builder(view.context)
            .setTitle(title)
            .setMessage(message)
            .create()
            .show()
        // Returning true tells WebView the alert is handled, so it shows no dialog of its own.
        return true
    }

    override fun onReceivedTitle(webView: WebView?, title: String?) {
        view.callback?.onReceivedTitle(view, title)
    }
}
