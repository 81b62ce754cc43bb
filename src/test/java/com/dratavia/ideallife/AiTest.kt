/*
 * Robolectric tests of the AI/QR camera screen opened from a page. Each test grants access, sends
 * the page's "ai" action, and builds AiActivity from the intent it launched. Then it drives the
 * camera, the album picker, mode buttons or back, and checks the JSON the page receives.
 * JpegCamera replaces the camera so that a photo can be taken.
 */
package com.dratavia.ideallife

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.view.View
import com.blankj.utilcode.util.SPUtils
import com.dratavia.ideallife.ai.AiActivity
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.app.album.AlbumActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/** Robolectric's camera, whose pictures are a 400x300 JPEG. */
@Implements(Camera::class)
class JpegCamera : ShadowCamera() {
    /**
     * Robolectric fills this with the Camera being shadowed, which takePicture passes back to the
     * jpeg callback.
     */
    @field:RealObject
    private lateinit var real: Camera

    /**
     * Runs synchronously: shutter, then the jpeg callback with a blank 400x300 JPEG at quality 90.
     * The raw callback is never called.
     */
    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        shutter?.onShutter()
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        jpeg?.onPictureTaken(out.toByteArray(), real)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiTest : ScreenTestBase() {
    /**
     * setup() takes the activity through create, start and resume, and each instance is added to
     * screens.
     */
    private fun ai(i: Intent) = Robolectric.buildActivity(AiActivity::class.java, i).setup().get().also { screens += it }

    /**
     * "undefined" sends no params, which gives the screen's default QR mode.
     */
    private fun open(page: Page, params: String = "undefined"): Pair<Int, AiActivity> {
        grant()
        val id = page.send("ai", params)
        return id to ai(started())
    }

    /**
     * A camera scan of "hello" must resolve the page with type QRCODE_CAMERA and the decoded text.
     */
    @Test
    fun qrCameraAnswersPage() {
        val (_, page) = Page.startMain()
        val (id, a) = open(page)
        scan(a, "hello") { !page.pending(id) }
        val d = page.result(id)["data"].asJsonObject
        assertEquals("QRCODE_CAMERA", d["type"].asString)
        assertEquals("hello", d["data"].asString)
    }

    /**
     * In AI mode, preview frames that hold a QR code must not settle the request. A click on the
     * AI button takes a photo, scaled so that its longer side is 1500.
     */
    @Test
    @Config(shadows = [JpegCamera::class])
    fun aiPhoto() {
        val (_, page) = Page.startMain()
        val (id, a) = open(page, "{type: 'AI_CAMERA'}")
        val cam = camera(a)
        // AI mode decodes no QR code.
        val frame = qrFrame("hello")
        // runCatching is needed because the shadow throws when no focus request is waiting. Twenty
        // frames 25 ms apart leave time for decoding.
        repeat(20) { runCatching { shadowOf(cam).invokeAutoFocusCallback(true, cam) }; shadowOf(cam).invokePreviewCallback(frame); idle(); Thread.sleep(25) }
        // Still pending after the QR frames, which shows that AI mode ignored them.
        assertTrue(page.pending(id))
        a.findViewById<View>(R.id._ai).performClick()
        // The decode thread's refocus, every 2 s, leaves the photo's focus request alone.
        Thread.sleep(2400)
        // Retries until a focus request exists, which the photo path starts after the click.
        Page.waitFor { runCatching { shadowOf(cam).invokeAutoFocusCallback(true, cam) }.isSuccess }
        val d = page.result(id)["data"].asJsonObject
        assertEquals("AI_CAMERA", d["type"].asString)
        // Reads only the image size; the pixels are not decoded.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(d["data"].asString.removePrefix("file://"), o)
        // The 400x300 capture must come out with 1500 as its larger side.
        assertEquals(1500, maxOf(o.outWidth, o.outHeight))
    }

    @Test
    @Config(shadows = [SurfaceCamera::class])
    fun cameraWaitsForItsSurfaceAndEndsWithTheScreen() = cameraWaitsForSurfaceThenEnds(AiActivity::class.java) { it.onBackPressed() }

    /**
     * An album image with a QR code resolves as QRCODE_ALBUM. An image without one shows the
     * toast, keeps the screen open and the request pending, and back then rejects with CANCEL.
     */
    @Test
    fun albumPickDecodedAsQr() {
        val (_, page) = Page.startMain()
        // Each pick opens a new screen with its own session id. The id also names the cache file,
        // so the two picks do not share a file.
        fun pick(png: ByteArray): Pair<Int, AiActivity> {
            val (id, a) = open(page)
            a.findViewById<View>(R.id._album).performClick()
            // Takes the album screen's launch intent; the picked file is then delivered through
            // AlbumActivity.sResult.
            started()
            val f = File(app.cacheDir, "pick$id.png").apply { writeBytes(png) }
            AlbumActivity.sResult.onAction(arrayListOf(AlbumFile().apply { path = f.path }))
            return id to a
        }
        val d = page.result(pick(qrBitmap("hello").bytes()).first)["data"].asJsonObject
        assertEquals("QRCODE_ALBUM", d["type"].asString)
        assertEquals("hello", d["data"].asString)
        val (id, a) = pick(plain().bytes())
        Page.waitFor { ShadowToast.getTextOfLatestToast() == "没有识别到二维码" }
        // A failed decode leaves the scanner open instead of settling the page request.
        assertFalse(a.isFinishing)
        assertTrue(page.pending(id))
        a.onBackPressed()
        assertEquals("CANCEL", page.result(id).code)
    }

    /**
     * The AI tips count screen openings. Starting at 1, the first and second openings show the
     * tips and raise the count to 2 and 3. A third opening finds 3 and hides them. Switching mode
     * inside one screen adds nothing.
     */
    @Test
    fun tipsShownThreeTimes() {
        grant()
        val sp = SPUtils.getInstance("AiActivity")
        sp.put("AiTipsCount", 1)
        // idle(500) lets the tips' alpha animation finish before alpha is read.
        fun tips(a: AiActivity): Float = idle(500).let { a.findViewById<View>(R.id._ai_tips).alpha }
        fun aiMode() = ai(Intent(app, AiActivity::class.java).putExtra(AiActivity.EXTRA_TYPE, AiActivity.TYPE_AI_CAMERA))
        val a = aiMode()
        assertEquals(1f, tips(a), 0f)
        a.findViewById<View>(R.id._qrcode).performClick()
        a.findViewById<View>(R.id._ai).performClick()
        // Switching to QR mode and back must not count as another opening; the count below is
        // still 2.
        assertEquals(1f, tips(a), 0f)
        assertEquals(2, sp.getInt("AiTipsCount", 0))
        assertEquals(1f, tips(aiMode()), 0f)
        // With the count at 3 the tips stay hidden, and the count does not grow.
        assertEquals(0f, tips(aiMode()), 0f)
        assertEquals(3, sp.getInt("AiTipsCount", 0))
    }
}
