/*
 * Shows a full-screen camera. show() requests the storage and camera permissions, then starts the
 * activity with the facing flag and a callback id. Capture fills mPreviewImage and shows the
 * preview. Cancel recycles and clears it, and OK writes its JPEG to a new cache file on a worker
 * thread, then reports success or failure. The camera runs only between onStart and onStop.
 */
package com.sollenia.sdk.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.VibrateUtils
import com.sollenia.sdk.R
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.manager.SandboxManager
import com.wonderkiln.camerakit.CameraKit
import com.wonderkiln.camerakit.CameraKitImage
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.activity_camera.*
import java.io.File

/**
 * Takes one photo and reports its file path through CallbackManager under the id from the intent;
 * the back button and the system back cancel that id.
 */
class CameraActivity : BaseActivity() {

  private var mPreviewImage: CameraKitImage? = null
  /**
   * If the intent has no id, -1 is used and passed to CallbackManager as it is.
   */
  private var mCallbackId = -1

  override fun onCreate(savedInstanceState: Bundle?) {
    // This must run before super.onCreate and setContentView, because a window feature cannot be
    // requested after content is set.
    hideActionBar()
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_camera)
    translucentStatusBar()
    mCallbackId = intent.getIntExtra(EXTRA_CALLBACK_ID, -1)
    initView()
  }

  override fun onBackPressed() {
    CallbackManager.cancel(mCallbackId)
    super.onBackPressed()
  }

  private fun initView() {
    _camera.setPermissions(CameraKit.Constants.PERMISSIONS_PICTURE)
    _camera.setFocus(3)
    _camera.facing = if (intent.getBooleanExtra(EXTRA_FRONT, false)) {
      CameraKit.Constants.FACING_FRONT
    } else CameraKit.Constants.FACING_BACK
    // The activity starts with the preview hidden and with Cancel and OK unclickable, so OK cannot
    // save before a capture.
    hidePreview()
    _back.setOnClickListener {
      CallbackManager.cancel(mCallbackId)
      finish()
    }
    _capture.setOnClickListener {
      VibrateUtils.vibrate(30)
      // showPreview posts its work to the UI thread itself, so it does not matter which thread the
      // capture callback uses.
      _camera.captureImage { image ->
        showPreview(image)
      }
    }
    _toggle.setOnClickListener {
      // rotation(180f) sets an absolute target, so the end action resets the rotation to 0 and
      // lets the next tap animate again.
      _toggle.animate().setDuration(500)
          .setInterpolator(AccelerateDecelerateInterpolator())
          .rotation(180f)
          .withEndAction {
            _toggle.rotation = 0f
          }
      _camera.toggleFacing()
    }
    _cancel.setOnClickListener {
      hidePreview()
    }
    _ok.setOnClickListener {
      // save() returns at once, and finish() closes the activity while the write goes on. The
      // callback is told only after the activity is gone.
      save()
      finish()
    }
  }

  private fun save() {
    Thread(Runnable {
      val file = File(SandboxManager.buildNewCacheFilePath(".jpg"))
      // The final true opens the file in append mode. Success reports the absolute path, and a
      // failed write reports fail to the same id.
      if (FileIOUtils.writeFileFromBytesByChannel(file, mPreviewImage?.jpeg, true)) {
        CallbackManager.success(mCallbackId, file.absolutePath)
      } else {
        CallbackManager.fail(mCallbackId)
      }
    }).start()
  }

  fun showPreview(image: CameraKitImage) = runOnUiThread {
    mPreviewImage = image
    _preview_img.setImageBitmap(image.bitmap)
    _preview.visibility = View.VISIBLE
    _cancel.isClickable = true
    _ok.isClickable = true
  }

  private fun hidePreview() = runOnUiThread {
    _preview.visibility = View.GONE
    _cancel.isClickable = false
    _ok.isClickable = false
    // The previous capture's bitmap is recycled before its reference is dropped. On the first call
    // mPreviewImage is null, so nothing is recycled.
    mPreviewImage?.bitmap?.recycle()
    mPreviewImage = null
  }

  override fun onStart() {
    super.onStart()
    _camera.start()
  }

  override fun onStop() {
    // The camera is stopped before super.onStop, so it is released as the activity leaves view.
    _camera.stop()
    super.onStop()
  }

  companion object {

    val TAG = CameraActivity::class.java.simpleName

    const val EXTRA_FRONT = "EXTRA_FRONT"
    const val EXTRA_CALLBACK_ID = "EXTRA_CALLBACK_ID"

    fun show(context: Context, front: Boolean, callbackId: Int) {
      val permission = arrayOf(
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.CAMERA
      )
      // Opens the camera only once every permission has been granted
      val action = object : Action<List<String>> {
        override fun onAction(data: List<String>?) {
          // Granted and denied share this action, so the activity opens only if all three
          // permissions are held; otherwise callbackId gets ERR_NO_PERMISSION.
          if (AndPermission.hasPermissions(context, permission)) {
            val intent = Intent(context, CameraActivity::class.java)
            intent.putExtra(EXTRA_FRONT, front)
            intent.putExtra(EXTRA_CALLBACK_ID, callbackId)
            context.startActivity(intent)
          } else {
            CallbackManager.errNoPermission(callbackId)
          }
        }
      }
      // The same action handles both grant and denial, so callbackId always gets exactly one
      // outcome from this request.
      AndPermission.with(context)
          .runtime()
          .permission(permission)
          .onGranted(action)
          .onDenied(action)
          .start()
    }

  }

}
