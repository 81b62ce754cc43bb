package com.dratavia.ideallife.ai

import com.blankj.utilcode.util.ToastUtils

/**
 * Runs on the UI thread when the picked image holds no QR code; the scanner stays open.
 */
internal class AlbumFailedRunnable(private val callback: AlbumResultCallback) : Runnable {
    override fun run() {
        ToastUtils.showShort("没有识别到二维码")
    }
}
