/*
 * Chooses a preview rotation and preview and picture sizes for the legacy Camera API from the
 * default display. Both size finders start from sizes[0], so the lists must be non-empty. They
 * keep the closest ratio, and later ties win because the comparison is <=.
 */
package com.sollenia.sdk.util

import android.hardware.Camera
import android.view.Surface
import android.view.WindowManager

object CameraUtil {

    fun getPreviewDegree(wm: WindowManager): Int {
        // 获得手机的方向
        val rotation = wm.defaultDisplay.rotation
        var degree = 0
        // 根据手机的方向计算相机预览画面应该选择的角度
        when (rotation) {
            // Portrait (ROTATION_0) maps to 90, and an unlisted rotation value leaves 0.
            Surface.ROTATION_0 -> degree = 90
            Surface.ROTATION_90 -> degree = 0
            Surface.ROTATION_180 -> degree = 270
            Surface.ROTATION_270 -> degree = 180
        }
        return degree
    }

    /**
     * 获取最合适的预览尺寸（以屏幕高宽比）
     */
    fun findBestPreviewSize(wm: WindowManager, sizes: List<Camera.Size>): Camera.Size {
        val screenWidth = wm.defaultDisplay.width
        val screenRatio = wm.defaultDisplay.height * 1.0 / screenWidth // 屏幕高宽比
        var previewSize = sizes[0]
        var diff = 1.0 // 差量 越小越接近屏幕高宽比
        var count = 4
        // Only the first five sizes are examined: count falls 3, 2, 1, 0, and the fifth pass takes
        // it to -1 and breaks.
        for (index in sizes.indices) {
            val size = sizes[index]
            var sides = size.height to size.width
            if(sides.first < sides.second) sides = sides.second to sides.first
            // Each size is taken long side over short, so on a 1080-wide, 1920-high screen (ratio
            // 1.778) a 1920x1080 size scores 0.
            val d = Math.abs(screenRatio - sides.first * 1.0 / sides.second)
            if(d <= diff) {
                previewSize = sizes[index]
                diff = d
            }
            if(--count < 0) break
        }
        return previewSize
    }

    fun findBestPictureSize(wm: WindowManager, sizes: List<Camera.Size>): Camera.Size {
        val screenWidth = wm.defaultDisplay.width * 1.0
        val screenRatio = wm.defaultDisplay.height * 1.0 / screenWidth // 屏幕高宽比
        val perfectScale = 16.0/9
        var previewSize = sizes[0]
        var diff = 1.0 // 差量 越小越接近 16:9
        // Walks from the end of the list and stops at the first width above 1.5x the screen width;
        // e.g. 1920x1080 scores |1.778 - 16/9| = 0.
        for(i in sizes.size - 1 downTo 0) {
            val size = sizes[i]
            if(size.width > screenWidth * 1.5) break // 过高了
            val d = Math.abs(Math.max(size.width, size.height) * 1.0 / Math.min(size.width, size.height) - perfectScale)
            if(d <= diff) {
                previewSize = sizes[i]
                diff = d
            }
        }
        return previewSize
    }

}
