/*
 * Serves as the base activity: it pins the font scale to 1 so the system font size does not resize
 * layouts, adds status bar, navigation and screen-on helpers, and reports resume and pause to
 * MobclickAgent. On API levels above M the scale is fixed once in attachBaseContext through a
 * configuration context. On M and below, getResources resets it on each access, and
 * onConfigurationChanged triggers that reset.
 */
package com.sollenia.sdk.activity

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.umeng.analytics.MobclickAgent

open class BaseActivity : AppCompatActivity() {

  fun translucentStatusBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
  }

  fun lightStatusBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // This assignment replaces every systemUiVisibility flag, so calling lightStatusBar after
      // hideNavigation clears the navigation flags, and the reverse also holds.
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
  }

  fun hideStatusBar() {
    window.addFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN
    )
  }

  fun hideActionBar() {
    // The window feature must be requested before content is set, which is why CameraActivity
    // calls this before super.onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE)
  }

  fun hideNavigation() {
    window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
  }

  fun keepScreenOn(on: Boolean) {
    if (on) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  override fun attachBaseContext(newBase: Context?) {
    val configuration = newBase?.resources?.configuration
    // The check is strictly greater than M, so API 23 itself takes the getResources path.
    if (newBase != null && configuration != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      configuration.fontScale = 1f
      val newContext = newBase.createConfigurationContext(configuration)
      super.attachBaseContext(newContext)
      return
    }
    super.attachBaseContext(newBase)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && newConfig.fontScale != 1f) {
      // Reading the property runs the overridden getResources below, which forces the scale back
      // to 1.
      this.resources
    }
    super.onConfigurationChanged(newConfig)
  }

  override fun getResources(): Resources {
    val resources = super.getResources()
    // For example, a user scale of 1.3 is set to 1 and pushed through updateConfiguration, so sp
    // sizes render as they would at 1.0.
    if (resources != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && resources.configuration.fontScale != 1f) {
      resources.configuration.fontScale = 1f
      resources.updateConfiguration(resources.configuration, resources.displayMetrics)
    }
    return resources
  }

  override fun onResume() {
    super.onResume()
    // Analytics receives onResume and onPause in pairs, so subclasses that override these must
    // call super.
    MobclickAgent.onResume(this)
  }

  override fun onPause() {
    super.onPause()
    MobclickAgent.onPause(this)
  }

  companion object {
    val TAG = BaseActivity::class.java.simpleName
  }

}
