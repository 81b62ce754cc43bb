/*
 * Shows a full-screen, transparent action sheet for a long-pressed image, offering save, cancel
 * and, when the image holds a QR code, a scan action. initialize supplies the image data URL and
 * callback id and starts decoding the image, and a decoded string reveals the scan row.
 * onCreateView builds the view once and slides the body up. Each button reports its outcome
 * through CallbackManager under the stored callback id as the dialog is dismissed.
 */
package com.dratavia.ideallife.dialog

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.blankj.utilcode.util.ToastUtils
import com.github.salomonbrys.kotson.jsonObject
import com.dratavia.ideallife.R
import com.sollenia.sdk.helper.AlbumHelper
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.qrcode.QRCode

class ImageLongPressedActionSheetDialog : DialogFragment() {
    /**
     * Image as a data URL, passed to the QR decoder and to AlbumHelper on save; it is not kept in
     * the saved state.
     */
    private var mDataUrl: String? = null
    private var mCallbackId = -1
    var mView: View? = null
    /**
     * Decoded QR text; empty means no code has been found, which keeps the scan row and its
     * divider hidden.
     */
    var mQRCode: String = ""
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(0))
        // The view is built once and reused, so the listeners and the entry animation are not set
        // up again on later calls.
        if (mView == null) {
            mView = inflater.inflate(R.layout.dialog_image_long_pressed_action_sheet, container, true)
            mView!!.findViewById<RelativeLayout>(R.id._root).setOnClickListener(mOnClickListener)
            mView!!.findViewById<FrameLayout>(R.id._save).setOnClickListener(mOnClickListener)
            mView!!.findViewById<FrameLayout>(R.id._qrcode).setOnClickListener(mOnClickListener)
            // The scan row and its divider stay hidden until the decode in initialize reports a
            // non-empty string, which may have come before this view.
            mView!!.findViewById<FrameLayout>(R.id._qrcode).visibility = if (mQRCode.isEmpty()) View.GONE else View.VISIBLE
            mView!!.findViewById<FrameLayout>(R.id._line).visibility = if (mQRCode.isEmpty()) View.GONE else View.VISIBLE
            mView!!.findViewById<FrameLayout>(R.id._cancel).setOnClickListener(mOnClickListener)
            mView!!.findViewById<LinearLayout>(R.id._body).alpha = 0F
            // Posted so it runs after layout, when the height is known: the body starts shifted
            // down by its own height (for example 240 px) and slides to 0 while fading in over 300
            // ms.
            mView!!.findViewById<LinearLayout>(R.id._body).post(object : Runnable {
                override fun run() {
                    mView!!.findViewById<LinearLayout>(R.id._body).translationY =
                        mView!!.findViewById<LinearLayout>(R.id._body).height.toFloat()
                    mView!!.findViewById<LinearLayout>(R.id._body).animate().setDuration(300)
                        .setInterpolator(DecelerateInterpolator()).alpha(1F).translationY(0f)
                }
            })
        }
        return mView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog recreated by the system gets its decoded text and callback id back. The image
        // itself may be too large for the saved state, so a save after that reports invalid params.
        savedInstanceState?.let {
            mCallbackId = it.getInt("callbackId", -1)
            mQRCode = it.getString("qrcode", "")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("callbackId", mCallbackId)
        outState.putString("qrcode", mQRCode)
    }

    /**
     * Set here, once the dialog window exists, so the window fills the screen with no padding and
     * a light 0.2 dim behind the transparent background.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.decorView?.setPadding(0, 0, 0, 0)
        val params = dialog?.window?.attributes
        params?.dimAmount = 0.2f
        params?.width = WindowManager.LayoutParams.MATCH_PARENT
        params?.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog?.window?.attributes = params
    }

    /**
     * Returns this so it can be chained before showing. The view change is posted to the main
     * looper so it runs on the UI thread whichever thread the decoder reports on; if mView is
     * still null, onCreateView reads the stored mQRCode instead. A failed decode or an empty
     * result leaves the scan row hidden.
     */
    fun initialize(dataUrl: String?, callbackId: Int): ImageLongPressedActionSheetDialog {
        mDataUrl = dataUrl
        mCallbackId = callbackId
        QRCode.dataUrl(mDataUrl, CallbackManager.build(object : CallbackManager.Callback{
            override fun onSuccess(result: Any?) {
                if(result is String && result.isNotEmpty()){
                    mQRCode = result
                    // A QR code was found in the image: offer the scan action
                    Handler(Looper.getMainLooper()).post {
                        mView?.findViewById<FrameLayout>(R.id._qrcode)?.visibility = View.VISIBLE
                        mView?.findViewById<FrameLayout>(R.id._line)?.visibility = View.VISIBLE
                    }
                }
            }
        }))
        return this
    }

    /**
     * Tapping the root layout or Cancel reports a CANCEL failure to the caller.
     */
    private val mOnClickListener = View.OnClickListener { it ->
        when (it.id) {
            R.id._root, R.id._cancel -> {
                close()
                CallbackManager.fail(mCallbackId, "CANCEL", "用户取消")
            }
            R.id._save -> {
                // AlbumHelper is called before dismiss, while the fragment still has its context;
                // the save result reaches the caller later through the built callback, with a
                // toast on success.
                AlbumHelper.save(context!!, mDataUrl, CallbackManager.build(object : CallbackManager.Callback {
                    override fun onSuccess(result: Any?) {
                        ToastUtils.showShort("保存成功")
                        CallbackManager.success(mCallbackId, result)
                    }

                    override fun onFailed(code: String, message: String) {
                        CallbackManager.fail(mCallbackId, code, message)
                    }
                }))
                dismiss()
            }
            R.id._qrcode -> {
                // The success payload is a JSON object of type QRCODE_IMAGE that carries the
                // decoded text as data.
                val result = jsonObject("type" to "QRCODE_IMAGE", "data" to mQRCode)
                CallbackManager.success(mCallbackId, result)
                dismiss()
            }
        }
    }

    private fun close() {
        dismiss()
    }
}
