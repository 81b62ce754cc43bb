/*
 * Covers start-up behaviour: the launch cover, the first-run guide, the update check, the
 * back-button event, the device id and the main screen's URL bar. The launch cover stays until the
 * main page reports app.web.ready and a short delay passes, or until a fallback timer runs out;
 * the guide keeps it up on first run until skip is pressed. guideSeen() marks the guide as seen so
 * other tests start without it, and launch() reads the cover's visibility.
 */
package com.dratavia.ideallife

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.support.v4.view.ViewPager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import com.dratavia.ideallife.activity.LinkActivity
import com.dratavia.ideallife.activity.MainActivity
import com.dratavia.ideallife.helper.OkHttpHelper
import com.dratavia.ideallife.updater.Updater
import com.google.gson.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val demo = "file:///android_asset/jssdk/jssdkDemo.html"
    /**
     * commit() writes synchronously, so the preference is in place before the activity starts.
     */
    private fun guideSeen() = app.getSharedPreferences("LaunchFragment", 0).edit().putInt("GuideVersion", 1).commit()
    private fun launch(a: Activity) = a.findViewById<View>(R.id._launch_container).visibility

    @Test
    fun webReadyClosesLaunchStartsUpdaterAndBackGoesToPage() {
        guideSeen()
        val gate = CountDownLatch(1)
        val server = MockWebServer()
        // Every request gets {"code":1} but blocks on gate for up to five seconds, letting the
        // test decide when the first check ends.
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(r: RecordedRequest) = MockResponse().setBody("{\"code\":1}").also { gate.await(5, TimeUnit.SECONDS) }
        })
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        try {
            OkHttpHelper.getDefault().setBaseUrl(server.url("/").toString())
            val (a, page) = Page.startMain()
            // Registers for these events so page.events() records them.
            page.register("event.update.state")
            page.register("event.button.back")
            gate.countDown()
            Page.waitFor { page.events().size == 1 } // the check started on foreground has ended
            assertEquals(View.VISIBLE, launch(a))
            // app.web.ready returns true, yet the cover hides only after a delay; 1.5 s of looper
            // time later it is GONE.
            assertTrue(page.data("app.web.ready").asBoolean)
            idle(1500)
            assertEquals(View.GONE, launch(a))
            // The second request is the one started after web ready; takeRequest gives the first
            // recorded one, the foreground check, and its path is the version update call.
            Page.waitFor { server.requestCount == 2 }
            assertEquals("/app/version/update", server.takeRequest().path)
            // Back on the main screen reaches the page as an event from group MAIN and leaves the
            // activity running.
            a.onBackPressed()
            Page.waitFor { page.events().size == 2 }
            assertEquals("event.button.back", page.events()[1]["event"].asString)
            assertEquals("MAIN", page.events()[1]["from"].asJsonObject["group"].asString)
            assertFalse(a.isFinishing)
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun appStartInMainProcessKeepsDeviceId() {
        // ANDROID_ID is set before onCreate runs again so the app reads it; App.default and
        // getInstance(packageName) must both be this application.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        (app as App).onCreate() // the host's start, now with a device id
        assertSame(app, App.default)
        assertSame(app, App.getInstance(app.packageName))
        assertEquals("a1b2c3d4", startOffline().second.data("device.id").asString)
    }

    @Test
    fun launchWaitsForMainWebReadyOrFallbackTimer() {
        guideSeen()
        val a = startOffline().first.get()
        // web.ready from a link page does not count: the cover is still up after 8.5 s and gone by
        // 9.5 s, when the fallback timer has fired.
        startLink().second.exec("app.web.ready")
        idle(8500)
        assertEquals(View.VISIBLE, launch(a))
        idle(1000)
        assertEquals(View.GONE, launch(a))
    }

    @Test
    fun firstRunShowsGuideUntilSkipped() {
        val (c, page) = startOffline()
        // On first run the guide pager, with four pages, is showing after 3.1 s.
        idle(3100)
        val pager = c.get().findViewById<ViewPager>(R.id.guide)
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals(4, pager.adapter!!.count)
        page.exec("app.web.ready")
        idle(10000)
        // Even with the page ready and 10 s passed, the cover stays while the guide is open.
        assertEquals(View.VISIBLE, launch(c.get()))
        c.get().findViewById<View>(R.id.skip).performClick()
        idle(500)
        assertEquals(View.GONE, launch(c.get()))
        val b = startOffline().first.get()
        idle(3100)
        // A later start after skipping shows no guide.
        assertEquals(View.GONE, b.findViewById<View>(R.id.guide).visibility)
    }

    @Test
    fun urlBarLoadsSavesAndFallsBackToDemo() {
        val a = startOffline().first.get()
        val url = a.findViewById<EditText>(R.id._url)
        val web = shadowOf(a.findViewById<WebView>(R.id._web))
        fun saved() = app.getSharedPreferences("MainActivity", 0).getString("SP_KEY_URL", null)
        assertEquals(demo, url.text.toString())
        url.setText("file:///android_asset/main/index.html?a")
        // Done on the keyboard loads the url but does not save it.
        url.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("file:///android_asset/main/index.html?a", web.lastLoadedUrl)
        assertEquals(null, saved())
        url.setText("file:///android_asset/main/index.html?b")
        a.findViewById<View>(R.id._go).performClick()
        assertEquals("file:///android_asset/main/index.html?b", web.lastLoadedUrl)
        // The go button saves it: a new main screen opens with that url in the bar.
        assertEquals("file:///android_asset/main/index.html?b", startOffline().first.get().findViewById<EditText>(R.id._url).text.toString())
        url.setText("")
        a.findViewById<View>(R.id._go).performClick()
        // An empty url falls back to the demo page, and the demo url is what gets saved.
        assertEquals(demo, web.lastLoadedUrl)
        assertEquals(demo, saved())
    }
}
