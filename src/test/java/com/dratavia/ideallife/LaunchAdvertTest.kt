/*
 * Tests the launch advert shown over the main screen. advert() resets the event bus, marks the
 * guide as seen unless asked not to, writes a 4x4 PNG into the temp directory and asks the page to
 * show it. The tests then advance time with idle and inspect the image, the skip view and the
 * launch container. The checks show the image appears between 1.9 s and 2.1 s, that a click
 * answers the request only when the web is ready and a link is set, and that skipping or the
 * countdown hides the container.
 */
package com.dratavia.ideallife

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.dratavia.ideallife.activity.MainActivity
import com.dratavia.ideallife.launch.AdvProgressView
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchAdvertTest {
    private lateinit var activity: MainActivity
    private lateinit var page: Page
    private val img get() = activity.findViewById<ImageView>(R.id.img_adv)
    private val skip get() = activity.findViewById<AdvProgressView>(R.id.progress_adv)
    private val shown get() = activity.findViewById<View>(R.id._launch_container).visibility == View.VISIBLE
    /**
     * Reads the skip view's private mText by reflection, which holds either the skip text or the
     * seconds left.
     */
    private val label get() = AdvProgressView::class.java.getDeclaredField("mText").apply { isAccessible = true }.get(skip)

    /** Starts the main screen (guide seen unless [guide]) and asks for an advert of the page's cache image. */
    private fun advert(params: String, guide: Boolean = false, webReady: Boolean = false): Int {
        // Screens of earlier tests stay subscribed to the process-wide bus: start with a new one.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // GuideVersion 1 in the LaunchFragment preferences marks the guide as seen, and commit
        // writes it before the screen starts.
        if (!guide) app.getSharedPreferences("LaunchFragment", 0).edit().putInt("GuideVersion", 1).commit()
        // In NATIVE graphics mode Bitmap.compress writes a real PNG, so the screen can decode it
        // again.
        File(System.getProperty("java.io.tmpdir"), "adv.png").outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        page = Page.startMain().also { activity = it.first }.second
        if (webReady) page.exec("app.web.ready")
        // '{CACHE}/adv.png' names the file written above in java.io.tmpdir; the request id is
        // returned so tests can read its progress and result.
        return page.send("adv.launch.show", "{imgPath: '{CACHE}/adv.png', $params}")
    }

    @Test
    fun advertClickOpensItsLink() {
        val k = advert("showTime: 5, value: 'https://a.test/promo'")
        // The image is still empty at 1.9 s and set by 2.1 s.
        idle(1900)
        assertNull(img.drawable)
        idle(200)
        assertNotNull(img.drawable)
        // The single progress entry reports success once the image has loaded.
        assertEquals("[{\"progress\":100,\"code\":\"SUCCESS\",\"message\":\"成功广告加载\"}]", page.progress(k).toString())
        page.exec("app.web.ready")
        img.performClick()
        assertEquals("https://a.test/promo", page.result(k)["data"].asJsonObject["value"].asString)
        // After the click answers the request with the link, the container is gone within 1.2 s.
        idle(1200)
        assertFalse(shown)
    }

    @Test
    fun clickBeforeTheWebIsReadyDoesNothing() {
        val k = advert("showTime: 5, value: 'https://a.test/promo'")
        idle(2100)
        img.performClick()
        idle(1000)
        // A click before app.web.ready leaves the request pending, the image clickable and the
        // advert on screen.
        assertTrue(page.pending(k) && img.isEnabled && shown)
    }

    @Test
    fun clickWithoutLinkDoesNothing() {
        val k = advert("showTime: 5")
        idle(2100)
        page.exec("app.web.ready")
        img.performClick()
        idle(1000)
        assertTrue(page.pending(k) && shown)
        // Without a value the image is disabled, so the click neither answers the request nor
        // closes the advert.
        assertFalse(img.isEnabled)
    }

    @Test
    fun skippableAdvertClosesOnSkip() {
        advert("showTime: 5, isSkip: 'YES'")
        idle(2100)
        assertEquals("跳过", label)
        // With isSkip 'YES' the skip view is enabled and shows its skip text.
        assertTrue(skip.isEnabled)
        skip.performClick()
        idle(500)
        assertFalse(shown)
    }

    @Test
    fun unskippableAdvertCountsDownThenCloses() {
        val k = advert("showTime: 1, isSkip: 'NO'")
        idle(2100)
        assertFalse(skip.isEnabled)
        // With isSkip 'NO' the skip view is disabled and shows the one second left.
        assertEquals("1", label)
        // The countdown runs on the wall clock.
        Page.waitFor(3000) { idle(20); !shown }
        // Closing at the end of the countdown does not answer the request.
        assertTrue(page.pending(k))
    }

    @Test
    fun advertJustAfterTheWebIsReadyIsShown() {
        advert("showTime: 5", webReady = true)
        idle(2100)
        // Calling app.web.ready before asking for the advert still lets it show.
        assertTrue(shown && img.drawable != null)
    }

    @Test
    fun leavingDuringTheGuideDelay() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // The screen is destroyed before the guide delay ends, and then 3.1 s are run; the test
        // passes as long as nothing throws.
        Page.launchMain().first.pause().stop().destroy()
        idle(3100)
    }

    @Test
    fun noAdvertDuringTheGuide() {
        val k = advert("showTime: 5, value: 'https://a.test/promo'", guide = true)
        idle(2100)
        assertNull(img.drawable)
        // With the guide shown, no image is loaded and the request stays pending.
        assertTrue(page.pending(k))
    }

    @Test
    fun invalidParams() {
        advert("showTime: 1")
        assertEquals("ERR_PARAMS_INVALID", page.exec("adv.launch.show", "{showTime: 'soon'}").code)
    }
}
