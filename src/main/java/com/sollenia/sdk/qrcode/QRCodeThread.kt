/*
 * Polls the activity's camera on its own thread and decodes QR codes from preview frames. While
 * the camera is ready and decoding is enabled, each round focuses at most once per 2000 ms and
 * requests one preview frame. It then rotates that frame's luminance bytes by 90 degrees, maps the
 * scan view's area into frame pixels and passes them to QRCodeService.decode. step tracks the
 * round: 0 requests a frame, 1 waits for the camera callback to store it. A non-empty result ends
 * the loop, reports success and finishes the activity.
 */
package com.sollenia.sdk.qrcode

import android.hardware.Camera
import android.util.Log
import com.sollenia.sdk.R
import com.sollenia.sdk.manager.CallbackManager

class QRCodeThread(private val activity: QRCodeActivity) : Thread() {

    /**
     * Checked at the top of each pass; set by the activity when destroyed, or here after a
     * successful scan.
     */
    var exit = false
    /**
     * While false, the loop only keeps autofocus running every 2000 ms.
     */
    var decode = false
    /**
     * Written by the camera's preview callback, read and cleared by the loop.
     */
    private var frameData: ByteArray? = null
    private var step = 0
    private var lastFocusTime = 0L

    fun startDecode() {
        // A one-shot callback delivers only the next frame, so each round requests a new one.
        activity.mCamera!!.setOneShotPreviewCallback(Camera.PreviewCallback { data, _ -> this.frameData = data })
    }

    fun enableDecode(enable: Boolean) {
        decode = enable
        step = 0
    }

    override fun run() {
        while (!exit) {
            try {
                if (activity.mCameraReady) {
                    if (decode) {
                        when (step) {
                            0 -> {
                                step++
                                val currentTime = System.currentTimeMillis()
                                if (currentTime - lastFocusTime > 2000) {
                                    lastFocusTime = currentTime
                                    // The frame is requested once focusing ends, whether or not it
                                    // succeeded.
                                    activity.mCamera!!.autoFocus { _, _ -> startDecode() }
                                } else {
                                    startDecode()
                                }
                            }
                            // Until the callback fills frameData, step stays 1 and the loop
                            // rechecks every 10 ms.
                            1 -> if (frameData != null) {
                                val parameters = activity.mCamera!!.parameters
                                val previewSize = parameters.previewSize
                                // Same size as the frame, but only the first width×height bytes,
                                // the luminance plane of the default NV21 format, are moved; the
                                // rest stay zero.
                                val rotatedData = ByteArray(frameData!!.size)
                                var frameTotal = 0
                                // rotate the luminance plane by 90 degrees clockwise
                                (0 until previewSize.height).forEach { y ->
                                    (0 until previewSize.width).forEach { x ->
                                        val data = frameData!![y * previewSize.width + x]
                                        // Pixel (x, y) goes to row x, column height-1-y of the
                                        // rotated image; with 640x480, pixel (0, 0) lands at index
                                        // 479, the end of the first row.
                                        rotatedData[x * previewSize.height + previewSize.height - y - 1] = data
                                        frameTotal += data.toInt() and 0xFF
                                    }
                                }
                                val average = frameTotal / (previewSize.width * previewSize.height)
                                // Swapped so the size describes the rotated image.
                                val tmp = previewSize.width
                                previewSize.width = previewSize.height
                                previewSize.height = tmp
                                // Without a scan area or surface size, the whole frame from (0, 0)
                                // is decoded.
                                var previewWidth = previewSize.width
                                var previewHeight = previewSize.height
                                var areaX = 0
                                var areaY = 0
                                val scanArea = activity.findViewById<QRCodeScanView>(R.id._qrcode_mask).scanArea
                                if (scanArea != null && activity.mSurfaceViewWidth != 0 && activity.mSurfaceViewHeight != 0) {
                                    // Only the width ratio is used for both axes: rotated width
                                    // 480 and surface width 1080 give about 0.444, so a scan area
                                    // left of 60 maps to 26.
                                    val ratio = previewSize.width * 1.0 / activity.mSurfaceViewWidth
                                    areaX = (scanArea.left * ratio).toInt()
                                    areaY = (scanArea.top * ratio).toInt()
                                    previewWidth = (scanArea.width() * ratio).toInt()
                                    previewHeight = (scanArea.height() * ratio).toInt()
                                }
                                val result = QRCodeService.decode(1, previewSize.width, previewSize.height, areaX, areaY, previewWidth, previewHeight, rotatedData)
                                // Clearing both starts a new round whether or not a code was
                                // found.
                                frameData = null
                                step = 0
                                if (result.isNotEmpty()) {
                                    Log.i(QRCodeActivity.TAG, result)
                                    // Set before reporting, so the loop ends after this pass.
                                    exit = true
                                    CallbackManager.success(activity.mCallbackId, QRCodeResult(result))
                                    activity.finish()
                                }
                            }
                        }
                    } else {
                        val currentTime = System.currentTimeMillis()
                        if (currentTime - lastFocusTime > 2000) {
                            lastFocusTime = currentTime
                            activity.mCamera?.autoFocus(null)
                        }
                        sleep(300)
                        continue
                    }
                } else {
                    // Reset so decoding restarts from focusing once the camera is ready again.
                    step = 0
                    sleep(300)
                    continue
                }
                sleep(10)
            } catch (e: InterruptedException) {
                // An interrupt ends the thread.
                return
            } catch (e: Exception) {
                // Other errors are printed and the loop keeps running, asking for a new frame.
                e.printStackTrace()
                // Resetting step requests a fresh frame on the next pass.
                step = 0
            }
        }

    }

}
