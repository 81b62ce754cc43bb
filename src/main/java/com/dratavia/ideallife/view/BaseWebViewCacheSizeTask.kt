package com.dratavia.ideallife.view

import com.blankj.utilcode.util.FileUtils
import java.io.File

internal class BaseWebViewCacheSizeTask(private val action: BaseWebViewCacheSizeAction) : Runnable {

    // Sums the sizes of the inner and outer sandbox directories and the cache directory
    override fun run() {
        var total: Long = 0
        // Only positive lengths are added, so a negative length is never subtracted. Example:
        // inner 100, outer -1, cache 50 gives 150.
        FileUtils.getDirLength(File(action.view.mSandboxDir, "inner")).takeIf { it > 0 }?.let { total += it }
        FileUtils.getDirLength(File(action.view.mSandboxDir, "outer")).takeIf { it > 0 }?.let { total += it }
        FileUtils.getDirLength(action.view.mCacheDir).takeIf { it > 0 }?.let { total += it }
        // Always resolves, even when every length was skipped and the total is 0.
        action.view.sendResolveResult(action.sessionId, total)
    }
}
