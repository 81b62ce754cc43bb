/*
 * An overlay that darkens everything outside a rectangle given in window coordinates, and fades in
 * and out. onDraw converts the rectangle into the view's own coordinates and paints four bands
 * around it. Without a rectangle it darkens the whole view.
 */
package com.sollenia.sdk.qrcode

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

/**
 * Dims everything outside the scan area. scanArea is in window coordinates and stays null until set.
 */
class QRCodeScanView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {

    /**
     * Only setScanArea can replace it, so every change also triggers a redraw.
     */
    var scanArea: Rect? = null
        private set

    /**
     * Black with alpha 0x99 (153 of 255), a partly see-through shade.
     */
    private val mPaint = Paint().apply { color = 0x99000000.toInt() }

    fun setScanArea(left: Int, top: Int, right: Int, bottom: Int) {
        scanArea = Rect(left, top, right, bottom)
        invalidate()
    }

    /**
     * Changes only alpha over 300 ms. The view stays laid out while it is hidden.
     */
    fun show() {
        animate().setDuration(300).alpha(1f)
    }

    fun hide() {
        animate().setDuration(300).alpha(0f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val area = scanArea
        if (area == null) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), mPaint)
            return
        }
        // Subtracting the view's window position makes the rectangle view-local. Example: area top
        // 400, bottom 900 with the view at window y 200 gives t = 200 and b = 700.
        val location = IntArray(2)
        getLocationInWindow(location)
        val l = (area.left - location[0]).toFloat()
        val t = (area.top - location[1]).toFloat()
        val r = (area.right - location[0]).toFloat()
        val b = (area.bottom - location[1]).toFloat()
        // Full-width bands above and below the area, then left and right strips between t and b,
        // so the area itself is never painted.
        canvas.drawRect(0f, 0f, width.toFloat(), t, mPaint)
        canvas.drawRect(0f, b, width.toFloat(), height.toFloat(), mPaint)
        canvas.drawRect(0f, t, l, b, mPaint)
        canvas.drawRect(r, t, width.toFloat(), b, mPaint)
    }
}
