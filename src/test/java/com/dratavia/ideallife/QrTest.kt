/*
 * Checks the QR actions: qrcode.camera through QRCodeActivity, qrcode.image, qrcode.dataUrl,
 * qrcode.base64, and the image.long.pressed sheet that can scan or save an image. Camera tests
 * play the device through ScreenTestBase's scan, which feeds preview frames until the call
 * settles. File and data-URL tests encode real bitmaps under native graphics mode.
 */
package com.dratavia.ideallife

import android.os.Looper
import android.view.View
import com.blankj.utilcode.util.PathUtils
import com.dratavia.ideallife.dialog.ImageLongPressedActionSheetDialog
import com.sollenia.sdk.qrcode.QRCodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrTest : ScreenTestBase() {
    private fun scanner(page: Page): Pair<Int, QRCodeActivity> {
        grant()
        val id = page.send("qrcode.camera")
        // Adding the screen to screens lets ScreenTestBase's @After end its decode thread, which
        // the app leaves running unless a scan succeeds.
        return id to Robolectric.buildActivity(QRCodeActivity::class.java, started()).setup().get().also { screens += it }
    }

    @Test
    fun cameraScanAnswersPage() {
        val (_, page) = Page.startMain()
        val (id, qr) = scanner(page)
        scan(qr, "hello") { !page.pending(id) }
        val d = page.result(id)["data"].asJsonObject
        assertEquals("QRCODE_CAMERA", d["type"].asString)
        assertEquals("hello", d["data"].asString)
        // Finishing is waited for with the looper running, rather than asserted at once after the
        // result.
        Page.waitFor { qr.isFinishing }
    }

    @Test
    fun cameraBackCancels() {
        val (_, page) = Page.startMain()
        val (id, qr) = scanner(page)
        qr.findViewById<View>(R.id._back).performClick()
        assertEquals("CANCEL", page.result(id).code)
        assertTrue(qr.isFinishing)
    }

    /**
     * SurfaceCamera makes setPreviewDisplay throw until its surface flag is set, so the screen
     * first meets a camera that has no surface.
     */
    @Test
    @Config(shadows = [SurfaceCamera::class])
    fun cameraWaitsForItsSurfaceAndEndsWithTheScreen() = cameraWaitsForSurfaceThenEnds(QRCodeActivity::class.java)

    @Test
    fun imageFile() {
        val (_, page) = Page.startMain()
        val f = File(app.cacheDir, "qr.png").apply { writeBytes(qrBitmap("hello").bytes()) }
        assertEquals("hello", page.data("qrcode.image", "'file://${f.path}'").asString)
        assertEquals("ERR_PARAMS_INVALID", page.exec("qrcode.image", "''").code)
        f.writeBytes(plain().bytes())
        assertEquals("ERR_NOT_FOUND", page.exec("qrcode.image", "'${f.path}'").code)
    }

    @Test
    fun dataUrlAndBase64() {
        val (_, page) = Page.startMain()
        val url = dataUrl(qrBitmap("hi").bytes())
        // Answered as JSON text.
        assertEquals("\"hi\"", page.data("qrcode.dataUrl", "'$url'").asString)
        // qrcode.base64 takes the text after the comma. Given a whole data URL of a codeless
        // image, it answers ERR_NOT_FOUND rather than invalid params.
        assertEquals("\"hi\"", page.data("qrcode.base64", "'${url.substringAfter(',')}'").asString)
        assertEquals("ERR_PARAMS_INVALID", page.exec("qrcode.dataUrl").code)
        assertEquals("ERR_NOT_FOUND", page.exec("qrcode.base64", "'${dataUrl(plain().bytes())}'").code)
    }

    @Test
    fun longPressedImage() {
        val (main, page) = Page.startMain()
        fun sheet(url: String): Pair<Int, View> {
            val id = page.send("image.long.pressed", "'$url'")
            var v: View? = null
            Page.waitFor { v = main.supportFragmentManager.fragments.filterIsInstance<ImageLongPressedActionSheetDialog>().lastOrNull()?.mView; v != null }
            return id to v!!
        }
        val png = qrBitmap("hi").bytes()
        // The scan row shows only after the image has been decoded, so the row is awaited before
        // it is tapped.
        sheet(dataUrl(png)).let { (id, v) ->
            Page.waitFor { v.findViewById<View>(R.id._qrcode).visibility == View.VISIBLE }
            v.findViewById<View>(R.id._qrcode).performClick()
            val d = page.result(id)["data"].asJsonObject
            assertEquals("QRCODE_IMAGE", d["type"].asString)
            assertEquals("hi", d["data"].asString)
        }
        sheet(dataUrl(png)).let { (id, v) ->
            v.findViewById<View>(R.id._save).performClick()
            assertTrue(page.result(id)["ok"].asBoolean)
        }
        assertTrue(File(PathUtils.getExternalDcimPath(), "samplehome").listFiles()!!.any { it.name.endsWith(".png") && it.readBytes().contentEquals(png) })
        // Saving writes the same PNG bytes into DCIM/samplehome and shows a toast.
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        // The code may be found before the sheet's view exists.
        val early = ImageLongPressedActionSheetDialog().initialize(dataUrl(png), -1)
        // mQRCode is filled before show is called, and the view made afterwards must still show
        // the scan row.
        Page.waitFor { early.mQRCode.isNotEmpty() }
        early.show(main.supportFragmentManager, null)
        idle()
        assertEquals(View.VISIBLE, early.mView!!.findViewById<View>(R.id._qrcode).visibility)
        // No code in the image: no scan row; a tap outside the sheet cancels.
        sheet(dataUrl(plain().bytes())).let { (id, v) ->
            Thread.sleep(300)
            // The sleep before this idle gives the decode time to finish, so GONE is checked after
            // the decode and not before it.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(View.GONE, v.findViewById<View>(R.id._qrcode).visibility)
            v.findViewById<View>(R.id._root).performClick()
            assertEquals("CANCEL", page.result(id).code)
        }
    }
}
