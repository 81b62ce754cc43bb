/*
 * Connects a WebView to its owning BaseWebView. Page start and finish events go to that view's
 * callback. Links of the form tel:digits become phone calls once CALL_PHONE is granted. Requests
 * whose URL contains the cache host are answered from files under the view's cache directory. The
 * String and WebResourceRequest overloads of each hook apply the same checks, so pages behave the
 * same whichever overload the WebView calls.
 */
package com.dratavia.ideallife.view

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.yanzhenjie.permission.AndPermission
import java.io.File
import java.io.FileInputStream

class BaseWebViewClient(private val baseWebView: BaseWebView) : WebViewClient() {

  override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
    super.onPageStarted(webView, url, favicon)
    // The wrapping baseWebView is passed on instead of the raw webView, and nothing is sent when
    // callback is null.
    baseWebView.callback?.onPageStarted(baseWebView, url, favicon)
  }

  override fun onPageFinished(webView: WebView?, url: String?) {
    super.onPageFinished(webView, url)
    baseWebView.callback?.onPageFinished(baseWebView, url)
  }

  override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
    url?.let {
      if (matchTel(it)) {
        tel(it)
        return true
      }
    }
    return super.shouldOverrideUrlLoading(view, url)
  }

  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
    // If request is null, the nullable toString gives the text "null", which fails the tel match
    // and falls through to the default handling.
    val url = request?.url.toString()
    if (matchTel(url)) {
      tel(url)
      return true
    }
    return super.shouldOverrideUrlLoading(view, request)
  }

  private fun matchTel(url: String): Boolean {
    // Only "tel:" followed by one or more digits matches, so "tel:10086" is dialed, while
    // "tel:+8610086" or "tel:100-86" goes to default loading.
    return Regex("^tel:\\d+$").matches(url)
  }

  private fun tel(url: String) {
    // The link counts as handled even if the permission is denied, and in that case no call is
    // placed.
    AndPermission.with(baseWebView.mActivity)
        .runtime()
        .permission(arrayOf(
            Manifest.permission.CALL_PHONE
        )).onGranted {
      val intent = Intent(Intent.ACTION_CALL)
      intent.data = Uri.parse(url)
      baseWebView.mActivity?.startActivity(intent)
    }.start()
  }

  override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
    if (url != null &&
        url.contains("http://cache.localhost")) {
      val dir = baseWebView.mCacheDir.absolutePath
      val path = url.replace("http://cache.localhost", dir)
      try {
        if (isInCacheDir(path)) {
          val inputStream = FileInputStream(path)
          // Every file is served as image/jpg whatever its extension, and the open stream is
          // handed to the WebView. A missing file throws, is caught, and falls back to default
          // loading.
          return WebResourceResponse("image/jpg", "UTF-8", inputStream)
        }
      } catch (e: Exception) {
      }
    }
    return super.shouldInterceptRequest(view, url)
  }

  override fun shouldInterceptRequest(webView: WebView?, webResourceRequest: WebResourceRequest?): WebResourceResponse? {
    val url = webResourceRequest?.url.toString()
    if (url.contains("http://cache.localhost")) {
      val dir = baseWebView.mCacheDir.absolutePath
      val path = url.replace("http://cache.localhost", dir)
      try {
        if (isInCacheDir(path)) {
          val inputStream = FileInputStream(path)
          return WebResourceResponse("image/jpg", "UTF-8", inputStream)
        }
      } catch (e: Exception) {
      }
    }
    return super.shouldInterceptRequest(webView, webResourceRequest)
  }

  private fun isInCacheDir(path: String): Boolean {
    // canonicalFile resolves ".." and symlinks, so "/x/cache/../secret" becomes "/x/secret" and
    // fails the prefix test.
    val base = baseWebView.mCacheDir.canonicalFile
    val file = File(path).canonicalFile
    // The separator is appended after trimming, so a sibling such as "/x/cache2/a" does not pass
    // as inside "/x/cache", and the directory itself does not pass either.
    return file.path.startsWith(base.path.trimEnd(File.separatorChar) + File.separator)
  }

}
