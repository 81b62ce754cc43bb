/*
 * Checks that a mini-app screen's page reports the total size of its sandbox files plus the web
 * cache directory, and that clearing removes them. The test builds zero-filled files of known
 * lengths in a sandbox and in a temp cache directory, then starts MiniApp1Activity with params and
 * the sandbox path as extras. It queries the page through its bridge actions in a fixed order:
 * size first, then clear, then size again, so each check sees the effect of the previous call.
 */
package com.dratavia.ideallife

import android.content.Intent
import com.dratavia.ideallife.activity.MiniApp1Activity
import com.dratavia.ideallife.activity.MiniAppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CacheTest {
    @Test
    fun miniAppPageSizesAndClearsItsCache() {
        val sandbox = File(app.filesDir, "sandbox")
        // The cache directory is deleted first so that files left by earlier runs cannot change
        // the expected total.
        val cache = File(System.getProperty("java.io.tmpdir"), "BaseWebView/INNER").apply { deleteRecursively() }
        // Parent directories are created before writing, and the bytes are zero-filled, so each
        // file's length is exactly the given size.
        fun put(f: File, size: Int) = f.apply { parentFile.mkdirs(); writeBytes(ByteArray(size)) }
        put(File(sandbox, "inner/a"), 100)
        put(File(sandbox, "outer/b/c"), 50)
        put(File(cache, "c"), 25)
        put(File(cache, "sub/d"), 5)
        val www = put(File(sandbox, "www/index.html"), 7)
        val params = """{"urlSchemes":"cachetest","id":1,"appId":"a","accountId":1,"townId":1,"applyType":"INNER","path":"{SANDBOX}/inner/index.html"}"""
        val intent = Intent(app, MiniApp1Activity::class.java)
            .putExtra(MiniAppActivity.EXTRA_PARAMS, params).putExtra(MiniAppActivity.EXTRA_SANDBOX, sandbox.path)
        val activity = Robolectric.buildActivity(MiniApp1Activity::class.java, intent).setup().get()
        val page = Page.of(activity.findViewById(R.id._web)).init()

        // 180 is 100 + 50 + 25 + 5 from the inner, outer and cache files; the 7-byte
        // www/index.html is not part of the expected total.
        assertEquals(180, page.data("cache.size").asInt)
        page.data("cache.clear")
        assertFalse(File(sandbox, "inner").exists() || File(sandbox, "outer").exists())
        // Clearing empties the cache directory but keeps the directory itself, and it leaves the
        // www file in place.
        assertTrue(cache.isDirectory && cache.list()!!.isEmpty() && www.exists())
        // Missing sandboxes count -1 each and are skipped.
        assertEquals(0, page.data("cache.size").asInt)
    }
}
