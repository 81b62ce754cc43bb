/*
 * Shows a full-screen action sheet that offers camera, album or cancel and reports the choice
 * through CallbackManager under one callback id. The caller sets params and that id with
 * initialize before showing; onSaveInstanceState and onCreate carry both across recreation.
 * onCreateView inflates the sheet once and slides its body up, and onStart stretches the window
 * over the screen. A tap on the backdrop or cancel reports a CANCEL failure; camera or album pass
 * params and id to AlbumHelper, report errSystem if it throws, then dismiss.
 */
package com.sollenia.sdk.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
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

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sollenia.sdk.R
import com.sollenia.sdk.helper.AlbumHelper
import com.sollenia.sdk.manager.CallbackManager

class PhotoActionSheetDialog : DialogFragment() {

    private var mParams : JsonObject? = null
    /**
     * -1 is both the unset value and the restore default when the Bundle lacks the key.
     */
    private var mCallbackId : Int = -1
    private var mView : View? = null

    /**
     * Returns this for chaining; onCreate only restores from a saved Bundle, so this must run
     * before the first show.
     */
    fun initialize(params: JsonObject?, callbackId: Int) : PhotoActionSheetDialog {
        mParams = params
        mCallbackId = callbackId
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog recreated by the system gets its params and callback id back from its saved state.
        savedInstanceState?.let {
            mParams = it.getString("params")?.let { params -> Gson().fromJson<JsonObject>(params) }
            mCallbackId = it.getInt("callbackId", -1)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A Bundle cannot hold a JsonObject, so it is saved as JSON text; null params save a null
        // string, which onCreate restores as null.
        outState.putString("params", mParams?.toString())
        outState.putInt("callbackId", mCallbackId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The view is cached, so a later onCreateView returns it without inflating or animating
        // again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.dialog_photo_action_sheet, container, true)
            mView!!.findViewById<RelativeLayout>(R.id._root).setOnClickListener(mOnClickListener)
            mView!!.findViewById<FrameLayout>(R.id._camera).setOnClickListener(mOnClickListener)
            mView!!.findViewById<FrameLayout>(R.id._album).setOnClickListener(mOnClickListener)
            mView!!.findViewById<FrameLayout>(R.id._cancel).setOnClickListener(mOnClickListener)
            mView!!.findViewById<LinearLayout>(R.id._body).alpha = 0f
            // Slide the sheet body up from below once it has been measured
            mView!!.findViewById<LinearLayout>(R.id._body).post({
                // Height is known only after layout, hence post; a 400px body starts 400px down
                // and rises to 0 over 300 ms while fading in.
                mView!!.findViewById<LinearLayout>(R.id._body).translationY = mView!!.findViewById<LinearLayout>(R.id._body).height.toFloat()
                mView!!.findViewById<LinearLayout>(R.id._body).animate().setDuration(300).setInterpolator(DecelerateInterpolator()).alpha(1f).translationY(0f)
            })
        }

        return mView
    }

    override fun onStart() {
        super.onStart()
        // With no padding and MATCH_PARENT size, _root fills the window, so taps outside the body
        // count as cancel.
        dialog?.window?.decorView?.setPadding(0, 0, 0, 0)
        val attrParams = dialog?.window?.attributes
        attrParams?.dimAmount = 0.2f
        attrParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        attrParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog?.window?.setAttributes(attrParams)
    }

    private fun close() {

        dismiss()
    }

    private val mOnClickListener = View.OnClickListener {

        val id = it.id
        if (id == R.id._cancel || id == R.id._root) {
            close()
            CallbackManager.fail(mCallbackId, "CANCEL", "用户取消")
        } else if (id == R.id._camera) {
            try {
                AlbumHelper.camera(activity!!, mParams, mCallbackId)
            } catch (e : Exception) {
                // An exception without a message reports an empty string.
                CallbackManager.errSystem(mCallbackId, e.message?: "")
            }
            // Dismisses whether or not AlbumHelper threw.
            dismiss()
        } else if (id == R.id._album) {
            try {
                AlbumHelper.album(activity!!, mParams, mCallbackId)
            } catch (e : Exception) {
                CallbackManager.errSystem(mCallbackId, e.message?: "")
            }
            dismiss()
        }

    }
}
