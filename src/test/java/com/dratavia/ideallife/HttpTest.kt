/*
 * Runs the page's http actions against a stub backend that is started per test instance and shut
 * down in tearDown. Each test must call page() first. It points the backend's download directory
 * at a temp directory holding f.bin and sets the default OkHttpHelper base URL to the backend
 * before opening the main screen. The tests cover get, post, download and upload, the confinement
 * of download targets, and how OkHttpHelper joins the base URL, path and query.
 */
package com.dratavia.ideallife

import com.dratavia.ideallife.helper.OkHttpHelper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.backend.Backend
import java.io.File
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private val backend = Backend().apply { start() }
    private val tmp = File(System.getProperty("java.io.tmpdir"))
    /**
     * f.bin holds 10000 bytes of the values 0..9999 truncated to Byte, so the values repeat every
     * 256. This gives a known pattern to compare after download and upload.
     */
    private val dir = File(tmp, "httptest").apply { mkdirs(); File(this, "f.bin").writeBytes(ByteArray(10000) { it.toByte() }) }

    @After
    fun tearDown() {
        backend.shutdown()
        dir.deleteRecursively()
        // The download directory under tmp is created by the path-less download in
        // downloadConfinesTheFileAndFillsPlaceholders, so it is removed here.
        File(tmp, "download").deleteRecursively()
    }

    private fun page(): Page {
        backend.setDownloadDir(dir)
        OkHttpHelper.getDefault().setBaseUrl(backend.url())
        return Page.startMain().second
    }

    private fun json(s: String) = JsonParser.parseString(s).asJsonObject

    /**
     * Reads the code from the error object of an exec result.
     */
    private fun Page.error(action: String, params: String) = exec(action, params)["error"].asJsonObject["code"].asString

    @Test
    fun pageGetsPostsDownloadsAndUploads() {
        val page = page()
        val get = json(page.data("http.get", "{url: '/echo', params: {a: '1', b: 'x y'}}").asString)
        // The echo returns the query decoded, so "x y" comes back with its space.
        assertEquals("GET a=1&b=x y", get["method"].asString + " " + get["query"].asString)
        val post = json(page.data("http.post", "{url: 'echo/p', params: {k: 'v'}}").asString)
        // "echo/p" without a leading slash is still joined under the base URL as /echo/p, and the
        // params are sent as a JSON body.
        assertEquals("POST /echo/p {\"k\":\"v\"}", post["method"].asString + " " + post["path"].asString + " " + post["body"].asString)

        val dl = page.exec("http.download", "{url: '/download/f.bin', path: '{SANDBOX}/dl', filename: 'g.bin'}")
        val path = dl["data"].asString
        // {SANDBOX} resolves to the sandbox directory under filesDir, and the filename replaces
        // the name from the URL.
        assertEquals(File(app.filesDir, "sandbox/dl/g.bin").absolutePath, path)
        assertArrayEquals(File(dir, "f.bin").readBytes(), File(path).readBytes())
        // The last progress entry is 100 with the code DOWNLOADING.
        assertEquals("100 DOWNLOADING", dl["progress"].asJsonArray.last().asJsonObject.let { it["progress"].asString + " " + it["code"].asString })

        val up = json(page.data("http.upload", "{url: '${backend.url()}/upload', path: 'file://$path'}").asString)
        assertEquals("g.bin 10000", up["data"].asJsonObject.let { it["name"].asString + " " + it["size"].asString })
        assertArrayEquals(File(path).readBytes(), backend.uploads.last().value)
    }

    @Test
    fun downloadConfinesTheFileAndFillsPlaceholders() {
        val page = page()
        // A filename that climbs out with "..", and a request without a url, are both refused as
        // invalid params.
        assertEquals("ERR_PARAMS_INVALID", page.error("http.download", "{url: '/download/f.bin', path: '{CACHE}/httptest', filename: 'a/../../x'}"))
        assertEquals("ERR_PARAMS_INVALID", page.error("http.download", "{path: '{SANDBOX}/dl'}"))
        // The result lies in tmp/httptest, so {CACHE} resolves to java.io.tmpdir in this setup.
        assertEquals(File(dir, "f.bin.copy").absolutePath, page.data("http.download", "{url: '/download/f.bin', path: '{CACHE}/httptest', filename: 'f.bin.copy'}").asString)
        // filepath gives the whole target path in one value, instead of path plus filename.
        assertEquals(File(dir, "h.bin").absolutePath, page.data("http.download", "{url: '/download/f.bin', filepath: '{CACHE}/httptest/h.bin'}").asString)
        // A filepath that climbs above {CACHE} is refused just like a bad filename.
        assertEquals("ERR_PARAMS_INVALID", page.error("http.download", "{url: '/download/f.bin', filepath: '{CACHE}/../x.bin'}"))
        // An HTTP error leaves the file as it was.
        assertEquals("ERR_NETWORK", page.error("http.download", "{url: '/download/none', filepath: '{CACHE}/httptest/h.bin'}"))
        // h.bin still holds its 10000 bytes after the failed request.
        assertEquals(10000L, File(dir, "h.bin").length())
        // No placeholder and no path: "/download" under the view's cache dir, named after the url.
        assertEquals(File(tmp, "download/f.bin").absolutePath, page.data("http.download", "{url: '${backend.url()}/download/f.bin'}").asString)
        // An upload without a path is refused.
        assertEquals("ERR_PARAMS_INVALID", page.error("http.upload", "{url: '${backend.url()}/upload'}"))
    }

    @Test
    fun getAndPostJoinBaseUrlPathAndQuery() {
        // This helper's base URL ends with a slash, so the checks below show that joining does not
        // double it.
        val helper = OkHttpHelper(OkHttpClient()).apply { setBaseUrl(backend.url() + "/") }
        // Both callbacks record the method and URL of the request, so the result does not depend
        // on the server answering. poll waits up to 5 s and returns null on timeout.
        fun sent(call: (Callback) -> Unit): String {
            val q = LinkedBlockingQueue<String>()
            call(object : Callback {
                override fun onFailure(c: Call, e: IOException) { q.put(c.request().method() + " " + c.request().url()) }
                override fun onResponse(c: Call, r: Response) { q.put(c.request().method() + " " + c.request().url()) }
            })
            return q.poll(5, TimeUnit.SECONDS)
        }
        val base = backend.url()
        // A "&" inside a value is encoded as %26; linkedMapOf keeps the parameters in the order
        // given.
        assertEquals("GET $base/echo?a=1&b=%26", sent { helper.get("/echo", linkedMapOf("a" to "1", "b" to "&"), it) })
        // A query already in the path stays ahead of the added parameters.
        assertEquals("GET $base/echo?x=2&a=1", sent { helper.get("echo?x=2", linkedMapOf("a" to "1"), it) })
        assertEquals("GET $base/", sent { helper.get("", it) })
        // An absolute URL ignores the base URL, and the request is recorded even if the connection
        // to port 1 fails.
        assertEquals("POST http://127.0.0.1:1/p", sent { helper.post("http://127.0.0.1:1/p", JsonObject().apply { addProperty("k", 1) }, it) })
        assertEquals("POST $base/p", sent { helper.post("/p", null, it) })
    }
}
