package com.dratavia.ideallife.view

import com.blankj.utilcode.util.FileUtils
import java.io.File

/**
 * Deletes what cache.size counts: the inner and outer sandboxes and the contents of the cache directory.
 */
internal class BaseWebViewCacheClearAction(
    val view: BaseWebView,
    val sessionId: Int
) : () -> Unit {

    override fun invoke() {
        Thread {
            FileUtils.deleteDir(File(view.mSandboxDir, "inner"))
            FileUtils.deleteDir(File(view.mSandboxDir, "outer"))
            view.mCacheDir.listFiles()?.forEach { if (it.isDirectory) FileUtils.deleteDir(it) else it.delete() }
            view.sendResolveResult(sessionId)
        }.start()
    }
}
