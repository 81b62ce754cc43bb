package com.dratavia.ideallife

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.util.Base64
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.dratavia.ideallife.manager.MrActivityManager
import com.yanzhenjie.permission.bridge.BridgeActivity
import com.yanzhenjie.permission.bridge.RequestManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream
import java.io.IOException

/** Harness additions shared by the nav, QR, photo and AI tests. */
abstract class ScreenTestBase {
    /** Scanner screens whose decode threads are ended after the test. */
    val screens = mutableListOf<Activity>()

    @After
    fun stopScanners() = screens.forEach(::stopScan)

    /** The activity records are process-wide; earlier tests' screens would be restored over main. */
    @Before
    fun forgetScreens() = MrActivityManager.field<MutableMap<*, *>>("mActivityStack").clear()

    fun started(): Intent {
        var i: Intent? = null
        Page.waitFor { i = shadowOf(app).nextStartedActivity; i != null }
        return i!!
    }

    fun grant() = shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    fun qrBitmap(text: String, size: Int = 240): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        return Bitmap.createBitmap(IntArray(size * size) { if (m[it % size, it / size]) Color.BLACK else Color.WHITE }, size, size, Bitmap.Config.ARGB_8888)
    }

    fun plain(w: Int = 100, h: Int = 100): Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }

    fun Bitmap.bytes(format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): ByteArray =
        ByteArrayOutputStream().also { compress(format, 100, it) }.toByteArray()

    fun dataUrl(png: ByteArray) = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)

    /** The camera a scanner screen opened, once its permission check has run. */
    fun camera(a: Activity): Camera {
        Page.waitFor { a.field<Camera?>("mCamera") != null }
        return a.field("mCamera")
    }

    /** A 640x480 NV21 preview frame holding [text] as a QR code. */
    fun qrFrame(text: String): ByteArray {
        val frame = ByteArray(640 * 480 * 3 / 2) { -1 }
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        for (y in 0 until 300) for (x in 0 until 300) if (m[x, y]) frame[(y + 90) * 640 + x + 170] = 0
        return frame
    }

    /** Plays the camera for a scanner screen: finishes its autofocus and feeds frames holding [text]. */
    fun scan(a: Activity, text: String, done: () -> Boolean) {
        val cam = camera(a)
        val s = shadowOf(cam)
        Page.waitFor { runCatching { s.invokeAutoFocusCallback(true, cam) }.isSuccess }
        val frame = qrFrame(text)
        Page.waitFor { s.invokePreviewCallback(frame); done() }
    }

    /**
     * With [SurfaceCamera]: a scanner [screen] tries its camera before the surface exists. Without a
     * camera the flash does nothing; once the surface exists the camera is ready; the decode thread
     * ends with the screen, left through [leave].
     */
    fun cameraWaitsForSurfaceThenEnds(screen: Class<out Activity>, leave: (Activity) -> Unit = {}) {
        SurfaceCamera.surface = false
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        grant()
        val c = Robolectric.buildActivity(screen).setup()
        val a = c.get()
        val holder = shadowOf(a.findViewById<SurfaceView>(R.id._surface)).fakeSurfaceHolder
        Page.waitFor { holder.callbacks.isNotEmpty() }
        val flash = a.findViewById<View>(R.id._flash)
        flash.performClick()
        assertFalse(flash.isSelected)
        SurfaceCamera.surface = true
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        assertTrue(a.field<Boolean>("mCameraReady"))
        val t: Thread = a.field("mQRCodeThread")
        leave(a)
        c.pause().stop().destroy()
        Page.waitFor { !t.isAlive }
    }

    /** Plays the user denying the permission request that [send] makes (on a new AndPermission request thread: earlier requests were never answered here). */
    fun deny(send: () -> Unit) {
        RequestManager::class.java.getDeclaredField("sManager").apply { isAccessible = true }.set(null, null)
        send()
        val bridge = Robolectric.buildActivity(BridgeActivity::class.java, started()).setup().get()
        val r = shadowOf(bridge).lastRequestedPermission
        bridge.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { -1 })
        shadowOf(app).clearNextStartedActivities() // the system's permission screen
    }

    /** Ends a scanner screen's decode thread, which the app stops only after a successful scan. */
    fun stopScan(a: Activity) {
        val t: Thread = a.field("mQRCodeThread")
        t.javaClass.getDeclaredField("exit").apply { isAccessible = true }.setBoolean(t, true)
    }
}

/** Robolectric's camera, which takes a preview display only once [surface] exists, as a device does. */
@Implements(Camera::class)
class SurfaceCamera : ShadowCamera() {
    @Implementation
    override fun setPreviewDisplay(holder: SurfaceHolder?) {
        if (!surface) throw IOException("no surface")
        super.setPreviewDisplay(holder)
    }

    companion object {
        var surface = false
    }
}
