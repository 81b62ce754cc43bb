/*
 * Checks the photo and image actions: photo.camera, photo.picker, photo.album, photo.save.album
 * and image.dataurl. Native graphics mode makes bitmaps really encode and decode, so widths and
 * bytes can be compared. A test sends an action and takes the intent it started through started().
 * It then plays the next screen, either by building CameraActivity or by calling AlbumActivity's
 * static sResult and sCancel callbacks. Finally it reads the outcome with Page.result, including
 * the progress messages sent along the way.
 */
package com.dratavia.ideallife

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import com.blankj.utilcode.util.PathUtils
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sollenia.sdk.activity.CameraActivity
import com.sollenia.sdk.dialog.PhotoActionSheetDialog
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.app.album.AlbumActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTest : ScreenTestBase() {
    /**
     * A QR bitmap of width w is scaled to w by h without filtering and saved as JPEG at
     * cacheDir/p.jpg. Each call overwrites that same file.
     */
    private fun jpeg(w: Int, h: Int) = File(app.cacheDir, "p.jpg").apply { writeBytes(qrBitmap("p", w).let { Bitmap.createScaledBitmap(it, w, h, false) }.bytes(Bitmap.CompressFormat.JPEG)) }

    private fun width(url: JsonElement) =
        BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(url.asString.removePrefix("file://"), this) }.outWidth

    /** photo.album, answered by the Album screen with [paths]. */
    private fun album(page: Page, params: String, vararg paths: String): JsonObject {
        val id = page.send("photo.album", params)
        // The album's intent must be taken before answering, or a later started() in the same test
        // would return it instead of its own.
        started()
        AlbumActivity.sResult.onAction(ArrayList(paths.map { AlbumFile().apply { path = it } }))
        return page.result(id)
    }

    @Test
    fun cameraPhotoReachesPage() {
        val (_, page) = Page.startMain()
        grant()
        val id = page.send("photo.camera")
        // Robolectric does not start the screen itself, so building it from the started intent is
        // what hands it the call's extras.
        val cam = Robolectric.buildActivity(CameraActivity::class.java, started()).setup().get()
        cam.findViewById<View>(R.id._capture).performClick()
        cam.findViewById<View>(R.id._ok).performClick()
        val d = page.result(id)["data"].asJsonObject
        assertEquals(0, d["failed"].asInt)
        assertEquals(64, width(d["list"].asJsonArray.single().asJsonObject["img"]))
        assertTrue(cam.isFinishing)
    }

    @Test
    fun cameraDeniedOrLeftByBackAnswers() {
        val (_, page) = mainScreen()
        var id = 0
        // id is set inside the lambda because deny answers the permission request that this very
        // send makes.
        deny { id = page.send("photo.camera") }
        assertEquals("ERR_NO_PERMISSION", page.result(id).code)
        grant()
        id = page.send("photo.camera")
        Robolectric.buildActivity(CameraActivity::class.java, started()).setup().get().onBackPressed()
        assertEquals("CANCEL", page.result(id).code)
    }

    @Test
    fun pickerAnswersAfterTheScreenIsRecreated() {
        val (c, page) = Page.launchMain()
        val id = page.send("photo.picker")
        idle()
        // The picker sheet is restored in the new activity, and cancelling it there still settles
        // the call that was sent before recreation.
        c.recreate()
        var v: View? = null
        Page.waitFor { v = c.get().supportFragmentManager.fragments.filterIsInstance<PhotoActionSheetDialog>().lastOrNull()?.view; v != null }
        v!!.findViewById<View>(R.id._cancel).performClick()
        assertEquals("CANCEL", page.result(id).code)
    }

    @Test
    fun pickerRows() {
        val (main, page) = Page.startMain()
        grant()
        // Starting an activity that nothing resolves now fails the test, so each row's intent must
        // name a real screen.
        shadowOf(app).checkActivities(true)
        fun tap(row: Int, params: String = "undefined"): Int {
            val id = page.send("photo.picker", params)
            var v: View? = null
            Page.waitFor { v = main.supportFragmentManager.fragments.filterIsInstance<PhotoActionSheetDialog>().lastOrNull()?.view; v != null }
            v!!.findViewById<View>(row).performClick()
            return id
        }
        assertEquals("CANCEL", page.result(tap(R.id._cancel)).code)
        tap(R.id._camera, "{front: true}")
        started().let {
            assertEquals(CameraActivity::class.java.name, it.component!!.className)
            assertTrue(it.getBooleanExtra(CameraActivity.EXTRA_FRONT, false))
        }
        tap(R.id._album)
        assertEquals(AlbumActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun albumPick() {
        val (_, page) = Page.startMain()
        shadowOf(app).checkActivities(true)
        val f = jpeg(40, 30).path
        val id = page.send("photo.album", "{count: 3}")
        started().let {
            // count 3 asks for a multiple-choice album limited to 3. Without params the album is
            // single-choice, as checked below.
            assertEquals(Album.MODE_MULTIPLE, it.getIntExtra(Album.KEY_INPUT_CHOICE_MODE, 0))
            assertEquals(3, it.getIntExtra(Album.KEY_INPUT_LIMIT_COUNT, 0))
        }
        AlbumActivity.sResult.onAction(arrayListOf(AlbumFile().apply { path = f }))
        assertEquals("file://$f", page.result(id)["data"].asJsonObject["list"].asJsonArray[0].asJsonObject["img"].asString)
        val id2 = page.send("photo.album")
        assertEquals(Album.MODE_SINGLE, started().getIntExtra(Album.KEY_INPUT_CHOICE_MODE, 0))
        AlbumActivity.sCancel.onAction("")
        assertEquals("CANCEL", page.result(id2).code)
    }

    @Test
    fun compressionRules() {
        val (_, page) = Page.startMain()
        val f = jpeg(400, 300).path
        fun img(params: String) = album(page, params, f)["data"].asJsonObject["list"].asJsonArray[0].asJsonObject["img"].asString
        // quality 1 is 100 %, 0 means 100 %: no compression.
        for (q in listOf("1", "0")) assertEquals("file://$f", img("{quality: $q}"))
        val half = File(img("{quality: 0.5}").removePrefix("file://")).readBytes()
        assertFalse(half.contentEquals(File(f).readBytes()))
        // Quality 0.5 and quality 50 give identical bytes that differ from the source, so a
        // quality above 1 is read as a percentage.
        assertArrayEquals(half, File(img("{quality: 50}").removePrefix("file://")).readBytes())
        val r = album(page, "{maxWidth: 100, maxHeight: 100, thumbMaxWidth: 50, thumbMaxHeight: 50}", f)
        val o = r["data"].asJsonObject["list"].asJsonArray[0].asJsonObject
        // From the 400 by 300 source, limits of 100 give an img 200 wide and limits of 50 give a
        // thumb 100 wide. The call also sends two COMPRESSING progress messages.
        assertEquals(200, width(o["img"]))
        assertEquals(100, width(o["thumb"]))
        assertEquals(listOf("COMPRESSING", "COMPRESSING"), r["progress"].asJsonArray.map { it.asJsonObject["code"].asString })
        // A missing path is counted in failed, while the list still holds the file that exists.
        val miss = album(page, "{maxWidth: 100}", "$f.gone", f)["data"].asJsonObject
        assertEquals(1, miss["failed"].asInt)
        assertEquals(1, miss["list"].asJsonArray.size())
    }

    @Test
    fun saveToAlbum() {
        val (_, page) = Page.startMain()
        val png = qrBitmap("s").bytes()
        page.data("photo.save.album", "'${dataUrl(png)}'")
        // The PNG is written unchanged into DCIM/samplehome, and a media-scanner broadcast
        // follows.
        assertTrue(File(PathUtils.getExternalDcimPath(), "samplehome").listFiles()!!.any { it.name.endsWith(".png") && it.readBytes().contentEquals(png) })
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).broadcastIntents.last().action)
        // An empty string and a data URL without base64 are both rejected as invalid params.
        for (bad in listOf("''", "'data:image/png,abc'")) assertEquals("ERR_PARAMS_INVALID", page.exec("photo.save.album", bad).code)
    }

    @Test
    fun imageToDataUrlIsTheCompressedJpeg() {
        val (_, page) = Page.startMain()
        val f = File(app.cacheDir, "p.png").apply { writeBytes(qrBitmap("p").bytes()) }
        // Shadows the class's jpeg helper. Checks that the answer is a JPEG data URL, whose bytes
        // start with FF D8, and that it is as wide as the 240-pixel PNG.
        fun jpeg(quality: String): ByteArray {
            val url = page.data("image.dataurl", "{path: 'file://${f.path}'$quality}").asString
            assertTrue(url.startsWith("data:image/jpeg;base64,"))
            return android.util.Base64.decode(url.substringAfter(','), 0).also {
                assertEquals(listOf(0xFF, 0xD8), it.take(2).map { b -> b.toInt() and 0xFF })
                assertEquals(240, BitmapFactory.decodeByteArray(it, 0, it.size).width)
            }
        }
        // A quality of 0.3 gives fewer bytes than leaving quality out. A path that names no file
        // fails as invalid params.
        assertTrue(jpeg(", quality: 0.3").size < jpeg("").size)
        assertEquals("ERR_PARAMS_INVALID", page.exec("image.dataurl", "{path: '${f.path}.gone'}").code)
    }
}
