/*
 * Tests the page's "unzip" call on a started MainActivity. Each test writes a real zip file, has
 * the page extract it into a directory given with a {SANDBOX} or {CACHE} placeholder, and checks
 * the returned absolute path and the extracted files. The second test also checks the error codes
 * for missing parameters and for an entry whose name leads out of the target directory.
 */
package com.dratavia.ideallife

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class UnzipTest {
    /**
     * Writes each pair as one entry, with the text as UTF-8 bytes. It returns the file itself, so
     * callers can put it in a string template, where it becomes its path.
     */
    private fun zip(file: File, vararg entries: Pair<String, String>) = file.apply {
        parentFile.mkdirs()
        ZipOutputStream(outputStream()).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it.first)); z.write(it.second.toByteArray()); z.closeEntry() } }
    }

    @Test
    fun pageUnzipsIntoTheSandbox() {
        val (activity, page) = Page.startMain()
        val sandbox = File(activity.filesDir, "sandbox")
        // "d/" with empty content is a directory entry, which checks that nested entries keep
        // their folders.
        val zip = zip(File(sandbox, "a.zip"), "d/" to "", "d/x.txt" to "hello", "y.txt" to "y")
        assertEquals(File(sandbox, "out").absolutePath, page.data("unzip", "{zipPath: '$zip', dirPath: '{SANDBOX}/out'}").asString)
        assertEquals("hello y", File(sandbox, "out/d/x.txt").readText() + " " + File(sandbox, "out/y.txt").readText())
    }

    @Test
    fun unzipChecksParamsFillsCacheAndRefusesZipSlip() {
        val (activity, page) = Page.startMain()
        val cache = File(System.getProperty("java.io.tmpdir"), "unziptest")
        val zip = zip(File(cache, "a.zip"), "y.txt" to "y").path
        // Joins the error code and message with a space, so one string comparison checks both.
        fun error(params: String) = page.exec("unzip", params)["error"].asJsonObject.let { it["code"].asString + " " + it["message"].asString }
        assertEquals("ERR_PARAMS_INVALID zipPath不能为空", error("{}"))
        assertEquals("ERR_PARAMS_INVALID dirPath不能为空", error("{zipPath: '$zip'}"))
        // With the cache file under java.io.tmpdir, this expected path shows that
        // {CACHE}/unziptest/out resolves to tmpdir/unziptest/out here.
        assertEquals(File(cache, "out").absolutePath, page.data("unzip", "{zipPath: '$zip', dirPath: '{CACHE}/unziptest/out'}").asString)
        assertEquals("y", File(cache, "out/y.txt").readText())

        val evil = zip(File(activity.filesDir, "sandbox/evil.zip"), "../evil.txt" to "x").path
        // Only the code is compared; the message after the space is not checked.
        assertEquals("ERR_SYSTEM", error("{zipPath: '$evil', dirPath: '{SANDBOX}/out'}").substringBefore(' '))
        // "../evil.txt" extracted into sandbox/out would land exactly here.
        assertFalse(File(activity.filesDir, "sandbox/evil.txt").exists())
        // The temp directory outlives the test, so it is removed by hand.
        cache.deleteRecursively()
    }
}
