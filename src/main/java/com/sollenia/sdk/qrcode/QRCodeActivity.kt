/*
 * Runs a camera preview for scanning QR codes and reports the outcome through CallbackManager
 * under the callback id passed in the intent. Once every runtime permission is held, the camera
 * opens and the preview surface's callback is registered. From then on, surface creation and
 * destruction open and release the camera, and surface size changes are stored. The QRCodeThread
 * started from initCamera reads mCamera, mCameraReady, the surface size and the scan view's area
 * from this activity, so those fields are shared with that thread. Backing out reports "CANCEL"; a
 * successful scan is reported, and the activity is finished, by the thread.
 */
package com.sollenia.sdk.qrcode

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.sollenia.sdk.R
import com.sollenia.sdk.activity.BaseActivity
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.CameraUtil
import com.sollenia.sdk.view.FixScaleLayout
import com.yanzhenjie.permission.AndPermission

class QRCodeActivity : BaseActivity() {

    /**
     * Stays -1 when the intent carries no id; every CallbackManager report passes it on as it is.
     */
    internal var mCallbackId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        hideActionBar()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode)
        translucentStatusBar()
        initView()
        initPermission()
        mCallbackId = intent.getIntExtra(EXTRA_CALLBACK_ID, -1)
        // enableDecode also resets the thread's step to 0, so its first round starts by focusing
        // and requesting a frame.
        mQRCodeThread.enableDecode(true)
    }

    override fun onBackPressed() {
        // Reported before the default back handling finishes the activity.
        CallbackManager.fail(mCallbackId, "CANCEL")
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The decode thread ends itself only after a scan; any other way out ends it here.
        mQRCodeThread.exit = true
        super.onDestroy()
    }

    /**
     * Last surface size in pixels from surfaceChanged; while either is 0 the decode thread skips
     * cropping to the scan area.
     */
    internal var mSurfaceViewWidth = 0
    internal var mSurfaceViewHeight = 0

    private fun initView() {
        findViewById<Button>(R.id._back).setOnClickListener(mOnViewClickListener)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            findViewById<Button>(R.id._flash).setOnClickListener(mOnViewClickListener)
        } else {
            findViewById<Button>(R.id._flash).visibility = View.GONE
        }
        // post defers this until after layout, when the area's width, height and window position
        // are measured instead of 0.
        findViewById<FixScaleLayout>(R.id._qrcode_area).post {
            val location = intArrayOf(0, 0)
            findViewById<FixScaleLayout>(R.id._qrcode_area).getLocationInWindow(location)
            // The scan view gets left, top, right and bottom in window coordinates, e.g. a 600x600
            // area at (60, 400) gives (60, 400, 660, 1000).
            findViewById<QRCodeScanView>(R.id._qrcode_mask).setScanArea(location[0], location[1], location[0] + findViewById<FixScaleLayout>(R.id._qrcode_area).width, location[1] + findViewById<FixScaleLayout>(R.id._qrcode_area).height)
            val line: FrameLayout = findViewById(R.id._line)
            // Y runs from 0 to the area height minus the line height, so the line sweeps the area
            // without passing its bottom, restarting every 2000 ms without end.
            val animator = ObjectAnimator.ofFloat(line,
                    "Y", 0f, (findViewById<FixScaleLayout>(R.id._qrcode_area).height - findViewById<FrameLayout>(R.id._line).height).toFloat())
            animator.repeatMode = ValueAnimator.RESTART
            animator.repeatCount = ValueAnimator.INFINITE
            animator.duration = 2000
            animator.start()
        }
    }

    private fun initPermission() {
        // All three must be held; otherwise the missing permission is reported and the activity
        // closes.
        val requiredPermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        AndPermission.with(this).runtime()
                .permission(requiredPermissions)
                .onGranted { permissions ->
                    if (AndPermission.hasPermissions(this, requiredPermissions)) {
                        initCamera()
                        findViewById<SurfaceView>(R.id._surface).holder.setKeepScreenOn(true)
                        // The push-buffers type is needed by the old Camera preview on early
                        // Android versions and ignored on later ones.
                        findViewById<SurfaceView>(R.id._surface).holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
                        // Because initCamera ran first, the surfaceCreated callback's call to it
                        // returns at once while mCamera is set.
                        findViewById<SurfaceView>(R.id._surface).holder.addCallback(mSurfaceCallback)
                    } else {
                        CallbackManager.errNoPermission(mCallbackId)
                        finish()
                    }
                }
                .onDenied { permissions ->
                    if (AndPermission.hasPermissions(this@QRCodeActivity, requiredPermissions)) {
                        initCamera()
                        findViewById<SurfaceView>(R.id._surface).holder.setKeepScreenOn(true)
                        findViewById<SurfaceView>(R.id._surface).holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
                        findViewById<SurfaceView>(R.id._surface).holder.addCallback(mSurfaceCallback)
                    } else {
                        CallbackManager.errNoPermission(mCallbackId)
                        finish()
                    }
                }
                .start()
    }

    /**
     * Set only in initCamera and cleared only in uninitCamera; the decode thread reads it from its
     * own thread.
     */
    internal var mCamera: Camera? = null
    /**
     * True only between a complete initCamera and the next uninitCamera; the decode thread polls
     * it before touching the camera.
     */
    internal var mCameraReady = false

    private val mSurfaceCallback = object : SurfaceHolder.Callback {

        override fun surfaceCreated(holder: SurfaceHolder) {
            initCamera()
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            mSurfaceViewWidth = width
            mSurfaceViewHeight = height
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // The next surfaceCreated opens the camera again through initCamera.
            uninitCamera()
        }

    }

    private fun initCamera() {
        // Makes repeated calls, from the permission result and from surfaceCreated, open the
        // camera only once.
        if (mCamera != null) {
            return
        }
        // Any failure is printed and the camera released, so the next call (e.g. from
        // surfaceCreated) opens it again. mCameraReady stays false until then.
        try {
            mCamera = Camera.open()
            mCamera!!.setDisplayOrientation(CameraUtil.getPreviewDegree(windowManager))
            mCamera!!.setPreviewDisplay(findViewById<SurfaceView>(R.id._surface).holder)
            val parameters = mCamera!!.parameters
            val previewSizes = parameters.supportedPreviewSizes
            val previewSize = CameraUtil.findBestPreviewSize(windowManager, previewSizes)
            parameters.setPreviewSize(previewSize.width, previewSize.height)
            val pictureSizes = parameters.supportedPictureSizes
            val pictureSize = CameraUtil.findBestPictureSize(windowManager, pictureSizes)
            parameters.setPictureSize(pictureSize.width, pictureSize.height)
            parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
            mCamera!!.parameters = parameters
            mCamera!!.startPreview()
            // isAlive keeps an already running thread from being started a second time.
            if (!mQRCodeThread.isAlive) {
                mQRCodeThread.start()
            }
            // Set last, so the thread never sees the camera ready before the preview has started.
            mCameraReady = true
        } catch (e: Exception) {
            e.printStackTrace()
            uninitCamera()
        }
    }

    private fun uninitCamera() {
        // Cleared first, so the decode thread's next check fails before the camera is released.
        mCameraReady = false
        if (mCamera != null) {
            mCamera!!.stopPreview()
            mCamera!!.release()
            mCamera = null
        }
    }

    /**
     * Built with this activity, which it reads from; started from initCamera and stopped through
     * its exit flag.
     */
    private val mQRCodeThread = QRCodeThread(this)

    private fun turnFlash() {
        // The button's selected state tracks whether the torch is on; with no camera, nothing
        // changes.
        val isTurnOn = findViewById<Button>(R.id._flash).isSelected
        if (mCamera == null) return
        val parameters = mCamera!!.parameters
        parameters.flashMode = if (isTurnOn) Camera.Parameters.FLASH_MODE_OFF else Camera.Parameters.FLASH_MODE_TORCH
        mCamera!!.parameters = parameters
        // Flipped only after the new flash mode was applied.
        findViewById<Button>(R.id._flash).isSelected = !isTurnOn
    }


    private val mOnViewClickListener = View.OnClickListener { view ->
        when (view.id) {
            // Same report as onBackPressed, then closes.
            R.id._back -> {
                CallbackManager.fail(mCallbackId, "CANCEL")
                finish()
            }
            R.id._flash -> turnFlash()
        }
    }

    companion object {
        val EXTRA_CALLBACK_ID = "EXTRA_CALLBACK_ID"
        internal val TAG = QRCodeActivity::class.java.simpleName
    }

}
