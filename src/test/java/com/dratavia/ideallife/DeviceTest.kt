/*
 * Drives the page's clipboard and network bridge actions while changing Robolectric's shadowed
 * system services between calls. The clipboard test alternates writes from the page and from
 * ClipboardManager, which shows both read the same primary clip. The network test installs a new
 * active NetworkInfo before each read. The reachability test points NetworkHelper.reachableHost at
 * a host, sends a connectivity broadcast and polls the page until its answer changes.
 */
package com.dratavia.ideallife

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.sollenia.sdk.helper.NetworkHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Clipboard and network. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    @Test
    fun pageUsesTheClipboard() {
        val page = startOffline().second
        val cm = app.getSystemService(ClipboardManager::class.java)
        // With no clip set, get answers an empty string rather than failing.
        assertEquals("", page.data("clipboard.get").asString)
        assertTrue(page.data("clipboard.set", "'hello'").asBoolean)
        assertEquals("hello", cm.primaryClip!!.getItemAt(0).text.toString())
        cm.setPrimaryClip(ClipData.newPlainText("x", "copied elsewhere"))
        assertEquals("copied elsewhere", page.data("clipboard.get").asString)
        // An object argument instead of a string fails with ERR_UNKNOWN, and the next check shows
        // the clip is left unchanged.
        assertEquals("ERR_UNKNOWN", page.exec("clipboard.set", "{text: 'x'}").code)
        assertEquals("copied elsewhere", page.data("clipboard.get").asString)
        assertTrue(page.data("clipboard.clear").asBoolean)
        assertFalse(cm.hasPrimaryClip())
        assertEquals("", page.data("clipboard.get").asString)
    }

    @Test
    fun pageReadsNetworkType() {
        val page = startOffline().second
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // type installs an active network with the given type, subtype and state, then returns the
        // page's answer. sub defaults to 0 and up defaults to connected.
        fun type(t: Int, sub: Int = 0, up: Boolean = true): String {
            cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(if (up) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
                t, sub, true, if (up) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))
            return page.data("network.type").asString
        }
        assertEquals("WIFI", type(ConnectivityManager.TYPE_WIFI))
        // A mobile network is reported as WWAN; here it uses an LTE subtype.
        assertEquals("WWAN", type(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE))
        assertEquals("ETHERNET", type(ConnectivityManager.TYPE_ETHERNET))
        // A disconnected Wi-Fi network gives UNKNOWN, and so does having no active network at all.
        assertEquals("UNKNOWN", type(ConnectivityManager.TYPE_WIFI, up = false))
        cm.setActiveNetworkInfo(null)
        assertEquals("UNKNOWN", page.data("network.type").asString)
    }

    @Test
    fun reachabilityFollowsChecksOfTheSetHost() {
        val page = startOffline().second
        try {
            // A name under .invalid never resolves, so after the broadcast the page must turn
            // unreachable. The finally block puts loopback back even if waiting fails, because
            // reachableHost is static and outlives this test.
            NetworkHelper.reachableHost = "nohost.invalid"
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            // The answer changes asynchronously after the broadcast, so waitFor polls instead of
            // reading once.
            Page.waitFor { !page.data("network.isReachable").asBoolean }
        } finally {
            NetworkHelper.reachableHost = "127.0.0.1"
        }
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Page.waitFor { page.data("network.isReachable").asBoolean }
    }
}
