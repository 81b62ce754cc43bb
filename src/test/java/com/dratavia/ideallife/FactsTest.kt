/*
 * Compares the facts the page reports about the app, device and screen with values the test
 * computes itself from Android APIs. screen checks each screen key against the display's real size
 * and app size, the density and the dpi values, and the long-to-short side ratios. It runs once in
 * portrait and again after switching to landscape. The other tests cover the launch URL, the top
 * padding, vibration, installed-app checks and process exit.
 */
package com.dratavia.ideallife

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Vibrator
import android.view.WindowManager
import com.dratavia.ideallife.view.BaseWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class FactsTest {
    /**
     * Every value is compared as a double within 1e-4, because densities and ratios are floating
     * values. The ratios divide the longer side by the shorter, so they are 1 or more in either
     * orientation; for example, 480x800 gives 800/480 ≈ 1.6667.
     */
    private fun screen(page: Page) {
        val d = (app.getSystemService(WindowManager::class.java)).defaultDisplay
        val real = Point().also { d.getRealSize(it) }
        val size = Point().also { d.getSize(it) }
        val dm = app.resources.displayMetrics
        mapOf("screen.widthPixels" to real.x, "screen.heightPixels" to real.y, "screen.app.widthPixels" to size.x,
            "screen.app.heightPixels" to size.y, "screen.density" to dm.density, "screen.xdpi" to dm.xdpi, "screen.ydpi" to dm.ydpi,
            "screen.ratio" to maxOf(real.x, real.y).toDouble() / minOf(real.x, real.y),
            "screen.app.ratio" to maxOf(size.x, size.y).toDouble() / minOf(size.x, size.y)
        ).forEach { (k, v) -> assertEquals(k, v.toDouble(), page.data(k).asDouble, 1e-4) }
    }

    @Test
    fun pageReadsAppAndDeviceFacts() {
        val page = startOffline().second
        mapOf("app.version" to "1.1.1", "app.id" to "com.dratavia.devtool", "app.web.version" to "V1.0.0", "app.web.type" to "MAIN",
            "app.openurl" to "", "device.os" to "Android", "device.model" to Build.MODEL
        ).forEach { (k, v) -> assertEquals(k, v, page.data(k).asString) }
        assertEquals(false, page.data("app.debug").asBoolean)
        assertEquals(0, page.data("padding.bottom").asInt)
        screen(page)
        // Landscape swaps the width and height, so the second pass checks that the page's answers
        // follow the new configuration.
        RuntimeEnvironment.setQualifiers("+land")
        screen(page)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun openUrlAndPaddingTopFollowTheScreen() {
        val (c, page) = startOffline(Intent(Intent.ACTION_VIEW, Uri.parse("devtool://open?x=1")))
        assertEquals("devtool://open?x=1", page.data("app.openurl").asString)
        c.get().findViewById<BaseWebView>(R.id._web).statusBarHeight = 74
        // At xxhdpi the density is 3, so a 74 px status bar gives 74 / 3 ≈ 24.67, which is
        // reported as 24.
        assertEquals(24, page.data("padding.top").asInt)
    }

    @Test
    fun vibrateAndInstalledApps() {
        val (c, page) = startOffline()
        assertTrue(page.data("device.vibrate").asBoolean)
        // The vibrate action makes the shadowed vibrator run for 25 ms.
        assertEquals(25L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        fun installed(action: String, p: String = "undefined") = page.data(action, p).asBoolean
        // Before any package is installed all three checks are false; isAppInstalled takes the
        // package name as a quoted string.
        assertFalse(installed("wechat.isInstalled") || installed("qq.isInstalled") || installed("system.isAppInstalled", "'com.example.maps'"))
        for (p in listOf("com.tencent.mm", "com.tencent.mobileqq", "com.example.maps"))
            shadowOf(c.get().packageManager).installPackage(PackageInfo().apply { packageName = p })
        // The mixed-case name still matches the installed lowercase package, so the comparison
        // ignores case.
        assertTrue(installed("wechat.isInstalled") && installed("qq.isInstalled") && installed("system.isAppInstalled", "'COM.Example.Maps'"))
        // An object argument, or no argument, gives false even though the package is now
        // installed.
        assertFalse(installed("system.isAppInstalled", "{name: 'com.example.maps'}") || installed("system.isAppInstalled"))
    }

    @Test
    fun exitEndsTheProcess() {
        val page = startOffline().second
        var status: Int? = null
        // This security manager records the exit status and throws instead of letting the test JVM
        // end. checkPermission is overridden to allow every other permission, and the manager is
        // removed again in finally.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(s: Int) { status = s; throw SecurityException("exit") }
        })
        try {
            // The exit request is sent as a raw bridge message with the action jssdk.app.exit.
            page.js("jsbridge.send('{\"action\":\"jssdk.app.exit\",\"sessionId\":1}')")
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals(0, status)
    }
}
