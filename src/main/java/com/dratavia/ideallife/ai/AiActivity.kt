/*
 * Runs a full-screen camera screen that either scans QR codes from the live preview or takes a
 * photo, and can also pick one image from the album. The first result, or a cancel or permission
 * error, is reported through CallbackManager under the callback id from the intent. Once
 * permissions are granted, initCamera opens the camera, starts the preview and starts one
 * background thread the first time. In QR mode that thread requests single preview frames after
 * autofocus, rotates their luminance plane, crops it to the on-screen scan area and decodes it; in
 * photo mode it only refocuses. The selected state of the two mode buttons drives both the
 * animations in refreshMode and the thread's decode flag. mCamera, mCameraReady and the surface
 * size are shared between the UI thread, the surface callbacks and that thread.
 */
package com.dratavia.ideallife.ai

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import android.widget.Toast
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.VibrateUtils
import com.github.salomonbrys.kotson.get
import com.github.salomonbrys.kotson.jsonObject
import com.google.gson.JsonObject
import com.dratavia.ideallife.R
import com.sollenia.sdk.activity.BaseActivity
import com.sollenia.sdk.helper.AlbumHelper
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.manager.SandboxManager
import com.sollenia.sdk.manager.TimerManager
import com.sollenia.sdk.qrcode.QRCodeService
import com.sollenia.sdk.util.CameraUtil
import com.sollenia.sdk.util.GsonUtil
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.activity_ai.*

class AiActivity : BaseActivity() {

    // Stays -1 until onCreate reads it from the intent; every success, cancel and permission error
    // is reported to this id.
    private var mCallbackId = -1
    // Counts, across launches, how many screens have shown the AI tips bubble.
    private val mSP = SPUtils.getInstance("AiActivity")
    // Read and used by the decode thread as well as the UI thread.
    internal var mCamera: Camera? = null
    // True only between a successful initCamera and the next uninitCamera; while it is false the
    // decode thread idles and resets its step.
    internal var mCameraReady = false
    // Zero until surfaceChanged runs; while either value is zero the decoder scans the whole frame
    // instead of the scan area.
    internal var mSurfaceViewWidth = 0
    internal var mSurfaceViewHeight = 0
    // Keeps the stored count from rising more than once per screen, however often the user
    // switches back into AI mode.
    private var mAiTipsCountSaved = false
    // Set from the photo's focus request until the picture arrives, so the decode thread's
    // refocus does not replace that request's callback.
    private var mTakingPicture = false

    companion object {
        internal val TAG = AiActivity::class.java.simpleName

        const val EXTRA_TYPE = "EXTRA_TYPE"
        const val EXTRA_CALLBACK_ID = "EXTRA_CALLBACK_ID"

        /**
         * These strings are also sent back as the "type" field of the success result.
         */
        const val TYPE_QRCODE_CAMERA = "QRCODE_CAMERA"
        const val TYPE_QRCODE_ALBUM = "QRCODE_ALBUM"
        const val TYPE_AI_CAMERA = "AI_CAMERA"
        const val TYPE_AI_ALBUM = "AI_ALBUM"

        private const val SP_KEY_AI_TIPS_COUNT = "AiTipsCount"
        /**
         * With the check count < 3, the tips are shown on screens where the stored count was 0, 1
         * or 2, that is, on at most three screens.
         */
        private const val AI_TIPS_COUNT = 3
        /**
         * Used both as the album picker's maximum width and height and as the long edge that taken
         * photos are scaled to.
         */
        private const val MAX_SIZE = 1500//最大图片尺寸
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        hideActionBar()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai)
        translucentStatusBar()
        initView()
        val type = intent.getStringExtra(EXTRA_TYPE)
        // Only TYPE_AI_CAMERA starts in photo mode; any other value, including a missing extra,
        // starts in QR mode.
        when (type) {
            TYPE_AI_CAMERA -> changeAiMode()
            else -> changeQRCodeMode()
        }
        initPermission()
        mCallbackId = intent.getIntExtra(EXTRA_CALLBACK_ID, -1)
        mQRCodeThread.enableDecode(_qrcode.isSelected)
    }

    override fun onBackPressed() {
        // Reports a cancel before the screen closes, so the caller always gets an answer.
        CallbackManager.fail(mCallbackId, "CANCEL")
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The decode thread ends itself only after a QR result; any other way out ends it here.
        mQRCodeThread.exit = true
        super.onDestroy()
    }

    // Must run before changeAiMode or changeQRCodeMode, because refreshMode animates the views
    // that are set up here.
    private fun initView() {
        _ai.setOnClickListener(mOnViewClickListener)
        _qrcode.setOnClickListener(mOnViewClickListener)
        _album.setOnClickListener(mOnViewClickListener)
        _back.setOnClickListener(mOnViewClickListener)
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            _flash.setOnClickListener(mOnViewClickListener)
        } else {
            _flash.visibility = View.GONE
        }

        // Posted so it runs after layout, when the scan area's window position and size are
        // measured; before layout they read as zero.
        _qrcode_area.post(object : Runnable {
            override fun run() {
                val location = IntArray(2)
                _qrcode_area.getLocationInWindow(location)
                // The mask keeps this rectangle in window coordinates; the decode thread later
                // scales it into frame coordinates.
                _qrcode_mask.setScanArea(location[0], location[1], location[0] + _qrcode_area.width, location[1] + _qrcode_area.height)

                val lineAnimator = ObjectAnimator.ofFloat(_line, "Y", 0F, (_qrcode_area.height - _line.height).toFloat())
                lineAnimator.repeatMode = ValueAnimator.RESTART
                lineAnimator.repeatCount = ValueAnimator.INFINITE
                lineAnimator.duration = 2000
                lineAnimator.start()
            }
        })

        _ai_tips.alpha = 0f
        _ai.post(object : Runnable {
            override fun run() {
                val location = IntArray(2)
                _ai.getLocationInWindow(location)
                // Puts the bubble's left edge at the AI button's horizontal centre and its top 1.2
                // bubble heights above the button; a button at y=1500 with a bubble 100 px tall
                // gives y=1380.
                _ai_tips.x = (location[0] + _ai.width / 2).toFloat()
                _ai_tips.y = (location[1] - (_ai_tips.height * 1.2).toInt()).toFloat()
            }
        })
    }

    private fun initPermission() {
        val PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // The same action handles grant and denial: it rechecks all three permissions and, if any
        // is missing, reports ERR_NO_PERMISSION and closes the screen.
        val action = Action<List<String>> {
            if (AndPermission.hasPermissions(this@AiActivity, PERMISSIONS)) {
                initCamera()
                // The surface callback is added only after permission is granted; its
                // surfaceCreated calls initCamera again, which returns at once if the camera is
                // already open.
                _surface.holder.setKeepScreenOn(true)
                _surface.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
                _surface.holder.addCallback(mSurfaceCallback)
            } else {
                CallbackManager.errNoPermission(mCallbackId)
                finish()
            }
        }
        AndPermission
                .with(this)
                .runtime()
                .permission(PERMISSIONS)
                .onGranted(action)
                .onDenied(action)
                .start()
    }

    // Does nothing if a camera is open. Otherwise it opens the default camera, applies the preview
    // orientation and the preview and picture sizes chosen by CameraUtil, turns the flash off and
    // starts the preview.
    private fun initCamera() {
        if (mCamera != null) {
            return
        }
        try {
            mCamera = Camera.open()
            mCamera!!.setDisplayOrientation(CameraUtil.getPreviewDegree(windowManager))
            mCamera!!.setPreviewDisplay(_surface.holder)
            val parameters = mCamera!!.parameters
            val previewSizeList = parameters.supportedPreviewSizes
            val previewSize = CameraUtil.findBestPreviewSize(windowManager, previewSizeList)
            parameters.setPreviewSize(previewSize.width, previewSize.height)

            val pictureSizeList = parameters.supportedPictureSizes
            val pictureSize = CameraUtil.findBestPictureSize(windowManager, pictureSizeList)
            parameters.setPictureSize(pictureSize.width, pictureSize.height)
            parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
            // Camera.Parameters is a detached object, so none of the changes above take effect
            // until it is written back here.
            mCamera!!.parameters = parameters
            mCamera!!.startPreview()

            // A Thread object can be started only once, so a camera reopened after
            // surfaceDestroyed reuses the thread that is already running.
            if (!mQRCodeThread.isAlive) {
                mQRCodeThread.start()
            }

            // Set last, so the decode thread starts working only once the preview is running.
            mCameraReady = true
        } catch (e: Exception) {
            // Released, so the next call (e.g. from surfaceCreated) opens the camera again.
            e.printStackTrace()
            uninitCamera()
        }
    }

    private fun uninitCamera() {
        // Cleared before release so that the decode thread idles on its next pass.
        mCameraReady = false
        mCamera?.run {
            stopPreview()
            release()
            mCamera = null
        }
    }

    private fun changeQRCodeMode() {
        // The selection must be set before refreshMode, which branches on it; enableDecode also
        // resets the thread's step.
        _ai.isSelected = false
        _qrcode.isSelected = true
        refreshMode()
        mQRCodeThread.enableDecode(true)
    }

    private fun changeAiMode() {
        _qrcode.isSelected = false
        _ai.isSelected = true
        refreshMode()
        mQRCodeThread.enableDecode(false)
    }

    // Cancels any pending focus, such as the decode thread's periodic one, and focuses again. The
    // photo is taken in the focus callback whether or not focusing succeeded, and the mask fades
    // as visual feedback.
    private fun takePicture() {
        if (mCamera == null) {
            Toast.makeText(this, "不支持拍照功能", Toast.LENGTH_LONG).show()
            return
        }

        mTakingPicture = true
        mCamera?.cancelAutoFocus()
        mCamera?.autoFocus(Camera.AutoFocusCallback { success, camera ->
            VibrateUtils.vibrate(30)
            _qrcode_mask.animate().setDuration(400).alphaBy(1f).alpha(0f)
            mCamera?.takePicture(CameraShutterCallback(), null, CameraJpegPictureCallback())
        })
    }

    // Toggles between off and torch according to the button's current state; the button state
    // changes only when a camera is open.
    private fun turnFlash() {
        val selected = _flash.isSelected
        if (mCamera == null) return
        mCamera!!.parameters.run {
            flashMode = if (selected) Camera.Parameters.FLASH_MODE_OFF else Camera.Parameters.FLASH_MODE_TORCH
            // Parameters are a copy, so the new flash mode applies only once assigned back to the
            // camera.
            mCamera!!.parameters = this
        }
        _flash.isSelected = !selected
    }

    private fun refreshMode() {
        // QR mode takes precedence if both buttons are selected; with neither selected nothing is
        // animated.
        when {
            _qrcode.isSelected -> {
                _qrcode_mask.show()
                _line.animate().setDuration(300).alpha(1f)
                _qrcode_tips.animate().setDuration(300).alpha(1f).translationY(0f)
                _qrcode_dot.animate().setDuration(200).alpha(1f).translationX(0f)
                _qrcode_text.animate().setDuration(300).alpha(1f).scaleY(1f).scaleX(1f)
                _ai_dot.animate().setDuration(200).alpha(0f).translationX(-ConvertUtils.dp2px(30f).toFloat())
                _ai_text.animate().setDuration(300).alpha(0.5f).scaleY(0.9f).scaleX(0.9f)
                _ai_tips.animate().setDuration(300).alpha(0f)
            }
            _ai.isSelected -> {
                _qrcode_mask.hide()
                _line.animate().setDuration(300).alpha(0f)
                _qrcode_tips.animate().setDuration(300).alpha(0f).translationY(_qrcode_tips.height.toFloat())
                _qrcode_dot.animate().setDuration(200).alpha(0f).translationX(ConvertUtils.dp2px(30f).toFloat())
                _qrcode_text.animate().setDuration(300).alpha(0.5f).scaleY(0.9f).scaleX(0.9f)
                _ai_dot.animate().setDuration(200).alpha(1f).translationX(0f)
                _ai_text.animate().setDuration(300).alpha(1f).scaleY(1f).scaleX(1f)
                // For example, a stored count of 2 shows the tips and stores 3, and later screens
                // then skip the tips.
                val count = mSP.getInt(SP_KEY_AI_TIPS_COUNT, 0)
                if (count < AI_TIPS_COUNT) {
                    _ai_tips.animate().setDuration(300).alpha(1f)
                    if (!mAiTipsCountSaved) {
                        mSP.put(SP_KEY_AI_TIPS_COUNT, count + 1)
                        mAiTipsCountSaved = true
                    }
                }
            }
        }
    }

    private val mOnViewClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // Tapping AI while already in AI mode hides the tips and takes the photo; the first
            // tap only switches modes.
            when (view.id) {
                R.id._ai -> {
                    if (_ai.isSelected) {
                        _ai_tips.animate().setDuration(300).alpha(0f)
                        takePicture()
                    } else {
                        changeAiMode()
                    }
                }
                R.id._qrcode -> changeQRCodeMode()
                R.id._back -> {
                    CallbackManager.fail(mCallbackId, "CANCEL")
                    finish()
                }
                R.id._flash -> turnFlash()
                R.id._album -> openAlbum()
                R.id._ai_tips -> _ai_tips.animate().setDuration(300).alpha(0f)
            }
        }
    }

    // Stops the preview while the picker is open and asks for a single image no larger than
    // MAX_SIZE on either side. In AI mode the picked path is returned as the result; in QR mode it
    // is passed to AlbumSuccessRunnable on a new thread.
    private fun openAlbum() {
        mCamera?.stopPreview()
        AlbumHelper.album(this, jsonObject(
                "count" to 1
                , "maxWidth" to MAX_SIZE
                , "maxHeight" to MAX_SIZE)
                , CallbackManager.build(object : CallbackManager.Callback {
            override fun onSuccess(result: Any?) {
                if (result is JsonObject) {
                    val list = GsonUtil.getJsonArray(result["list"])
                    // A missing or empty list leaves the screen open and returns nothing.
                    if (null != list && list.size() > 0) {
                        val json = list.get(0)
                        val path = GsonUtil.getString(json["img"])
                        if (_ai.isSelected) {
                            returnResult(TYPE_AI_ALBUM, path)
                        } else {
                            Thread(AlbumSuccessRunnable(this@AiActivity, path)).start()
                        }
                    }
                }
            }
        }))
    }

    // The camera opens when the surface is created and is released when it is destroyed, so
    // leaving the screen frees the camera and returning reopens it.
    private val mSurfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            mSurfaceViewWidth = width
            mSurfaceViewHeight = height
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            initCamera()
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            uninitCamera()
        }
    }

    // Works as a two-step loop: step 0 asks for one preview frame, and step 1 waits until
    // frameData arrives, then decodes it. exit and decode are written from the UI thread, and
    // frameData is written from the preview callback.
    private val mQRCodeThread = object : Thread() {
        private var step = 0
        private var frameData: ByteArray? = null
        var exit = false
        var decode = false
        private var lastFocusTime = 0L

        private fun startDecode() {
            // A one-shot callback delivers only the next frame, so each decode works on a fresh
            // frame requested at step 0.
            mCamera!!.setOneShotPreviewCallback(object : Camera.PreviewCallback {
                override fun onPreviewFrame(bs: ByteArray?, camera: Camera?) {
                    frameData = bs
                }
            })
        }

        // Resetting step drops any half-finished request, so the next pass starts again at step 0.
        fun enableDecode(enable: Boolean) {
            decode = enable
            step = 0
        }

        override fun run() {
            while (!exit) {
                try {
                    if (!mCameraReady) {
                        step = 0
                        Thread.sleep(300)
                        continue
                    }
                    // With decoding off, the thread only refocuses every 2000 ms, and not while a
                    // photo is being taken.
                    if (!decode) {
                        val now = System.currentTimeMillis()
                        if (now - lastFocusTime > 2000 && !mTakingPicture) {
                            lastFocusTime = now
                            mCamera?.autoFocus(null)
                        }
                        Thread.sleep(300)
                        continue
                    }
                    when (step) {
                        0 -> {
                            step++
                            val now = System.currentTimeMillis()
                            // Focuses at most once every 2000 ms and requests the frame only once
                            // focusing completes; otherwise the frame is requested at once.
                            if (now - lastFocusTime > 2000) {
                                lastFocusTime = now
                                mCamera!!.autoFocus(object : Camera.AutoFocusCallback {
                                    override fun onAutoFocus(success: Boolean, camera: Camera?) {
                                        startDecode()
                                    }
                                })
                            } else {
                                startDecode()
                            }
                        }
                        1 -> {
                            // While the frame has not arrived, the loop sleeps 10 ms and checks
                            // again.
                            if (null != frameData) {
                                val camera = mCamera!!
                                val param = camera.parameters
                                val size = param.previewSize
                                // Only the first width*height bytes, the luminance plane, are
                                // filled by the loop below; the rest stay zero.
                                val yuvData = ByteArray(frameData!!.size)
                                var total = 0//计算平均亮度

                                //只取Y平面数据, 并顺时针旋转90度
                                for (h in 0 until size.height) {
                                    for (w in 0 until size.width) {
                                        val i = h * size.width + w//原始 index
                                        val y = frameData!![i]
                                        //左上角 座标(0, 0) 原始旋转到 右上角(宽度-1, 0)
                                        val index = w * size.height + (size.height - h) - 1//旋转后 index
                                        yuvData[index] = y
                                        total += y.toInt() and 0xFF
                                    }
                                }
                                val avg = total / (size.height * size.width)

                                // Swapped so that size describes the rotated image that is passed
                                // to the decoder.
                                val w = size.width
                                size.width = size.height
                                size.height = w

                                var left = 0//预览旋转等缩放缩放后 扫码区域
                                var top = 0
                                var width = size.width
                                var height = size.height
                                val scanArea = _qrcode_mask.scanArea
                                if (null != scanArea && mSurfaceViewWidth != 0 && mSurfaceViewHeight != 0) {
                                    // Scales view pixels to frame pixels by the width ratio alone;
                                    // a rotated frame 720 wide on a surface 1080 wide gives 0.667,
                                    // so a scan area left of 180 becomes 120.
                                    val scale = size.width * 1.0 / mSurfaceViewWidth
                                    left = (scanArea.left * scale).toInt()
                                    top = (scanArea.top * scale).toInt()
                                    width = (scanArea.width() * scale).toInt()
                                    height = (scanArea.height() * scale).toInt()
                                }
                                val data = QRCodeService.decode(1, size.width, size.height, left, top, width, height, yuvData)
                                // Cleared whether or not a code was found, so the next pass
                                // requests a new frame.
                                frameData = null
                                step = 0
                                if (data.isNotEmpty()) {
                                    Log.i(TAG, data)
                                    // Ends the loop; the result is reported and the screen
                                    // finished from this background thread.
                                    exit = true
                                    returnResult(TYPE_QRCODE_CAMERA, data)
                                    this@AiActivity.finish()
                                }
                            }
                        }
                    }
                    Thread.sleep(10)
                } catch (e: InterruptedException) {//被中断时结束线程
                    return
                } catch (e: Exception) {
                    // The next pass requests a new frame.
                    e.printStackTrace()
                    step = 0
                }
            }
        }
    }

    // Sends {"type", "data"} as the success result and then finishes the screen 800 ms later
    // through TimerManager. It is called from the UI thread, from the decode thread and from
    // AlbumResultCallback.
    internal fun returnResult(type: String, result: String) {
        val success = jsonObject(
                "type" to type
                , "data" to result)
        CallbackManager.success(mCallbackId, success)
        TimerManager.timeout({
            this.finish()
        }, 800)
    }

    private fun toast(msg: String) {
        ToastUtils.showShort(msg)
    }

    // Rotates the JPEG, scales it, compresses it and saves it to a cache file. Any step that
    // returns null throws into the catch, which shows a toast instead of returning a result.
    private inner class CameraJpegPictureCallback : Camera.PictureCallback {

        override fun onPictureTaken(data: ByteArray?, camera: Camera) {
            // Cleared first, so the periodic refocus resumes even if processing fails or the data
            // is empty.
            mTakingPicture = false
            if (data == null || data.isEmpty()) {
                return
            }
            mCamera?.stopPreview()
            try {
                var bitmap = ImageUtils.bytes2Bitmap(data)
                if (null == bitmap) {
                    throw NullPointerException()
                }
                run {
                    val rotate = CameraUtil.getPreviewDegree(windowManager)//旋转相对于屏幕翻转0/90/180/270度
                    bitmap = ImageUtils.rotate(bitmap, rotate, 0f, 0f, true)
                    if (null == bitmap) {
                        throw NullPointerException()
                    }
                }
                run {
                    // Makes the long edge MAX_SIZE: 4000x3000 gives 1500/4000 = 0.375 and
                    // 1500x1125, while a smaller 1000x800 is enlarged by 1.5 to 1500x1200.
                    val ratio = MAX_SIZE.toFloat() / if (bitmap!!.width > bitmap!!.height) bitmap!!.width else bitmap!!.height//长边等于MAX_SIZE
                    bitmap = ImageUtils.scale(bitmap, ratio, ratio, true)
                    if (null == bitmap) {
                        throw NullPointerException()
                    }
                }
                run {
                    bitmap = ImageUtils.compressByQuality(bitmap, 90, true)
                    if (null == bitmap) {
                        throw NullPointerException()
                    }
                }
                val path = SandboxManager.buildNewCacheFilePath(".jpg")
                ImageUtils.save(bitmap, path, Bitmap.CompressFormat.JPEG, true).apply {
                    if (!this) {
                        throw Exception()
                    }
                    returnResult(TYPE_AI_CAMERA, "file://" + path)
                }
            } catch (e: Exception) {
                toast("照片处理失败")
            }
            // Restarted after both success and failure, so the preview resumes even while a
            // successful screen waits out its 800 ms before finishing.
            mCamera?.startPreview()
        }
    }

    private class CameraShutterCallback : Camera.ShutterCallback {

        override fun onShutter() {
        }
    }
}
