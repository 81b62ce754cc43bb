/*
 * Tests the page's jpush alias action and jpush events against JPushHelper. Its private static
 * state is reset by reflection before each test, because the helper outlives a single test. push
 * sends broadcasts scoped to the app's package with the SDK's actions and extras. The alias test
 * walks through the states in order: not initialized, offline, busy while a request is pending,
 * and an SDK error code.
 */
package com.dratavia.ideallife

import android.content.Intent
import android.os.Looper.getMainLooper
import cn.jpush.android.api.JPushInterface.*
import com.dratavia.ideallife.helper.JPushHelper
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JPushTest {
    private lateinit var page: Page

    /**
     * state writes a private static field of JPushHelper by name; a wrong name throws
     * NoSuchFieldException.
     */
    private fun state(field: String, value: Any) = JPushHelper::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, value)

    private fun push(action: String, vararg extras: Pair<String, Any>) = app.sendBroadcast(Intent(action).setPackage(app.packageName).apply {
        // putExtra overloads are chosen at compile time, so each value is cast to its own type;
        // any type other than Int, Boolean or String fails the String cast.
        for ((k, v) in extras) if (v is Int) putExtra(k, v) else if (v is Boolean) putExtra(k, v) else putExtra(k, v as String)
    })

    @Before
    fun start() {
        // JPushHelper lives as long as the process: start from a new one's state.
        state("mIsInited", false)
        state("mIsConnected", false)
        state("mRegisterCallbackId", -1)
        page = Page.startMain().second
    }

    @Test
    fun aliasIsSetAndDeleted() {
        assertEquals("u1", page.data("jpush.alias", "'u1'").asString)
        // An empty alias answers an empty string.
        assertEquals("", page.data("jpush.alias", "''").asString)
    }

    @Test
    fun aliasNeedsAReadyOnlineIdleSdk() {
        state("mIsInited", false)
        assertEquals("ERR_NOT_READY", page.exec("jpush.alias", "'u'").code)
        state("mIsInited", true)
        push(ACTION_CONNECTION, EXTRA_CONNECTED to false)
        assertEquals("ERR_OFFLINE", page.exec("jpush.alias", "'u'").code)
        push(ACTION_CONNECTION, EXTRA_CONNECTED to true)
        // send starts a request without waiting for it. While that request is pending, a second
        // alias gets ERR_BUSY, and the first still completes with its own value.
        val a = page.send("jpush.alias", "'a'")
        assertEquals("ERR_BUSY", page.exec("jpush.alias", "'b'").code)
        assertEquals("a", page.result(a)["data"].asString)
        // The SDK fails the next one before its own answer comes.
        val c = page.send("jpush.alias", "'c'")
        // One queued main-looper task runs before the receiver is handed error 6002 for alias c,
        // which reaches the page as ERR_SDK_6002.
        shadowOf(getMainLooper()).runOneTask()
        JPushHelper.MrJPushMessageReceiver().onReceive(app, Intent(ACTION_ALIAS).putExtra(EXTRA_ALIAS, "c").putExtra(EXTRA_ERROR_CODE, 6002))
        assertEquals("ERR_SDK_6002", page.result(c).code)
    }

    @Test
    fun pushesReachTheMainPage() {
        val events = listOf("event.jpush.message", "event.jpush.notification", "event.jpush.notification.open")
        events.forEach { page.register(it) }
        push(ACTION_MESSAGE_RECEIVED, EXTRA_MESSAGE_ID to "m1", EXTRA_MESSAGE to "hello")
        push(ACTION_NOTIFICATION_RECEIVED, EXTRA_MESSAGE_ID to "n1", EXTRA_NOTIFICATION_ID to 3, EXTRA_TITLE to "News")
        push(ACTION_NOTIFICATION_OPENED, EXTRA_MESSAGE_ID to "n1", EXTRA_NOTIFICATION_ID to 3)
        // Broadcasts are delivered asynchronously, so waitFor polls until all three events have
        // arrived; the next check shows they arrive in the order sent.
        Page.waitFor { page.events().size == 3 }
        val got = page.events()
        assertEquals(events, got.map { it["event"].asString })
        // The notification id is sent as an Int but is read back as the string "3".
        assertEquals(listOf("hello", "News", "3"), listOf(got[0]["data"].asJsonObject["message"], got[1]["data"].asJsonObject["notificationTitle"],
            got[2]["data"].asJsonObject["notificationId"]).map { it.asString })
        assertEquals("MAIN", got[0]["from"].asJsonObject["group"].asString)
    }
}
