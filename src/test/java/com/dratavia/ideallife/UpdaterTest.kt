/*
 * Runs the app's updater end to end under Robolectric. A stub Backend, or in one test a hand-built
 * MockWebServer, serves the version check, an APK and a hot-update web bundle with its
 * chcp.manifest. The tests seed the "Updater" SharedPreferences and the sandbox www, www_old and
 * www_new folders. Each launch rebuilds MainActivity with a fresh page listening for
 * event.update.state. Tests then wait on files, the loaded URL, views or the received events.
 * setUp must point OkHttpHelper at the backend before any launch, and tearDown stops the backend
 * and wipes the served source folder.
 */
package com.dratavia.ideallife

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.dratavia.ideallife.activity.MainActivity
import com.dratavia.ideallife.helper.OkHttpHelper
import com.dratavia.ideallife.updater.Updater
import com.dratavia.ideallife.view.BaseWebView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stub.backend.Backend
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * Started as the test object is built; JUnit builds a new object for each test, so each test
     * gets its own backend.
     */
    private val backend = Backend().apply { start() }
    private val sandbox = File(app.filesDir, "sandbox")
    private val src = File(System.getProperty("java.io.tmpdir"), "updatertest")
    private val sp = SPUtils.getInstance("Updater")
    /**
     * Null until the first launch, so that launch has no earlier activity to end.
     */
    private var ctl: ActivityController<MainActivity>? = null
    private lateinit var activity: MainActivity

    @Before
    fun setUp() = OkHttpHelper.getDefault().setBaseUrl(backend.url())

    @After
    fun tearDown() {
        backend.shutdown()
        src.deleteRecursively()
    }

    /** A launch: the page registers event.update.state before the activity starts (and the updater with it). */
    private fun launch(beforeStart: () -> Unit = {}): Page {
        // Takes the activity of an earlier launch in this test through pause, stop and destroy
        // before the next one is built.
        ctl?.pause()?.stop()?.destroy()
        // Nulls Updater's static sInstance field through reflection, so nothing of an earlier
        // launch's updater is reused by the next start.
        Updater::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        ctl = Robolectric.buildActivity(MainActivity::class.java).create()
        activity = ctl!!.get()
        val page = Page.of(activity.findViewById(R.id._web)).init().apply { register("event.update.state") }
        beforeStart()
        ctl!!.start().postCreate(null).resume().visible()
        return page
    }

    /**
     * Wipes dir, then writes the given files. It adds version.json with webVersion only when
     * version is not null, so a bundle without a version can be built.
     */
    private fun www(dir: File, version: String?, vararg files: Pair<String, String>) = dir.apply {
        deleteRecursively()
        (files.toList() + listOfNotNull(version?.let { "version.json" to """{"webVersion":"$it"}""" }))
            .forEach { File(this, it.first).apply { parentFile.mkdirs() }.writeText(it.second) }
    }

    private fun await(done: () -> Boolean) = Page.waitFor(20000, done)
    private fun loaded() = shadowOf(activity.findViewById<BaseWebView>(R.id._web)).lastLoadedUrl
    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Holds the data string of each event.update.state event the page received, in arrival order.
     */
    private fun state(page: Page) = page.events().map { it["data"].asString }

    @Test
    fun hotUpdateInstallsAndRendersTheNewIndex() {
        sp.put("SP_KEY_APK_VERSION", "1.1.1(1)") // the same APK ran before: the old www is kept
        www(File(sandbox, "www"), "V1", "index.html" to "1", "lib.js" to "lib")
        // Passes false as the last argument, so the update applies during this launch; the
        // silent-start test passes true and sees it only on the next launch.
        backend.setWww(www(src, "V2", "index.html" to "2", "lib.js" to "lib"), false)
        // The old V1 www already exists and may be loaded during create. Loading about:blank
        // before start means the next await passes only on a later load of www/index.html.
        val page = launch { activity.findViewById<BaseWebView>(R.id._web).loadUrl("about:blank") }
        await { loaded() == "file://$sandbox/www/index.html" }
        assertEquals("2 lib V2", File(sandbox, "www/index.html").readText() + " " + File(sandbox, "www/lib.js").readText() + " " + page.data("app.web.version").asString)
        assertEquals("1", File(sandbox, "www_old/index.html").readText())
        val server = Backend::class.java.getDeclaredField("server").apply { isAccessible = true }.get(backend) as MockWebServer
        // Drains the recorded requests without waiting until none is left, keeping only the bundle
        // paths.
        val paths = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.map { it.path }.filter { it.startsWith("/www/") }.toList()
        assertEquals(listOf("/www/chcp.manifest", "/www/index.html", "/www/version.json"), paths) // lib.js copied from the old www
        assertEquals(listOf<String>(), state(page))
        // No state event is sent until 3.6 s of main-looper time pass; only then do FINISH and the
        // hidden updater panel appear.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3600))
        assertEquals(listOf("FINISH"), state(page))
        assertEquals(View.GONE, view(R.id._updater_root).visibility)
    }

    @Test
    fun apkPromptIgnoreForThreeDaysForcedAndInstall() {
        // Uses 30000 bytes of a repeating 0..255 pattern, so the final byte-by-byte comparison
        // catches a truncated or reordered download.
        val apk = File(src.apply { mkdirs() }, "u.apk").apply { writeBytes(ByteArray(30000) { it.toByte() }) }
        backend.setApk(apk, "V2.0.0", "news", false)
        var page = launch()
        await { view(R.id._message_layout).visibility == View.VISIBLE }
        assertEquals("V2.0.0 news", text(R.id._version) + " " + text(R.id._description))
        assertEquals(View.VISIBLE, view(R.id._ignore).visibility)
        // Ignoring the optional APK lets the updater finish at once with FINISH.
        view(R.id._ignore).performClick()
        await { state(page) == listOf("FINISH") }

        // A relaunch right after ignoring gives SKIP, and the prompt stays hidden.
        page = launch()
        await { state(page) == listOf("SKIP") }
        assertNotEquals(View.VISIBLE, view(R.id._message_layout).visibility)

        // Sets the ignore time 3 × 24 × 3600 × 1000 = 259,200,000 ms plus 1 s in the past. The
        // prompt returns, so the ignore lasts three days.
        sp.put("SP_KEY_APK_IGNORE_TIME", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L - 1000)
        launch()
        await { view(R.id._message_layout).visibility == View.VISIBLE }

        sp.put("SP_KEY_APK_IGNORE_TIME", System.currentTimeMillis())
        // Even with a fresh ignore time, a forced APK (last argument true) is prompted again, and
        // its ignore button is hidden.
        backend.setApk(apk, "V2.0.0", "must", true)
        launch()
        await { view(R.id._message_layout).visibility == View.VISIBLE }
        assertEquals(View.GONE, view(R.id._ignore).visibility)
        view(R.id._update).performClick()
        await { view(R.id._progress_layout).visibility == View.VISIBLE }
        assertEquals("下载中", text(R.id._progress_title))
        var intent: Intent? = null
        // Skips started activities until one has a MIME type, which is the install intent.
        await { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.type != null }.also { intent = it } != null }
        // The APK is downloaded to cacheDir/update.apk and handed over as a file path.
        assertEquals("application/vnd.android.package-archive " + File(app.cacheDir, "update.apk").absolutePath, intent!!.type + " " + intent!!.data!!.path)
        assertEquals(apk.readBytes().toList(), File(app.cacheDir, "update.apk").readBytes().toList())
    }

    @Test
    fun ignoredApkLeavesTheHotUpdateToFinish() {
        backend.setApk(File(src.apply { mkdirs() }, "u.apk").apply { writeBytes(ByteArray(10)) }, "V2.0.0", "news", false)
        // The ignored version matches the served one and the ignore is fresh, so no APK prompt
        // appears and the hot update runs through to FINISH.
        sp.put("SP_KEY_APK_IGNORE_VERSION", "V2.0.0")
        sp.put("SP_KEY_APK_IGNORE_TIME", System.currentTimeMillis())
        backend.setWww(www(File(src, "www"), "V2", "index.html" to "2"), false)
        val page = launch()
        await { loaded() == "file://$sandbox/www/index.html" }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3600))
        assertEquals(listOf("FINISH"), state(page))
    }

    @Test
    fun hashMismatchRetriesThreeTimesThenToasts() {
        var fetched = 0
        val server = MockWebServer()
        // The version answer points fileUrl and extractFileUrl back at this server. The manifest's
        // hash "0123" never matches the body "x". Every other request counts as one bundle
        // download.
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(r: RecordedRequest): MockResponse = when (r.path) {
                "/app/version/update" -> MockResponse().setBody("""{"code":0,"data":{"hotVersionResponseDTO":{"version":"V3",
                    "fileUrl":"${server.url("/z")}","extractFileUrl":"${server.url("/www")}","updateStatus":"NORMAL"}}}""")
                "/www/chcp.manifest" -> MockResponse().setBody("""[{"file":"index.html","hash":"0123"}]""")
                else -> MockResponse().setBody("x").also { fetched++ }
            }
        })
        // Port 0 lets the system pick a free port on the loopback address.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        OkHttpHelper.getDefault().setBaseUrl(server.url("/").toString())
        val page = launch()
        await { ShadowToast.getTextOfLatestToast() == "资料包更新错误" }
        // Three downloads show that the hash failure is retried until three tries are used. After
        // that, no www exists, and the page still gets FINISH.
        assertEquals(3, fetched)
        assertFalse(File(sandbox, "www").exists())
        assertEquals(listOf("FINISH"), state(page))
        server.shutdown()
    }

    @Test
    fun silentStartInstallsOnNextLaunch() {
        backend.setWww(www(src, "V4", "index.html" to "4"), true)
        val page = launch()
        // The silent update is only staged; this waits until its version is recorded under
        // SP_KEY_HOT_SILENCE_VERSION.
        await { sp.getString("SP_KEY_HOT_SILENCE_VERSION", "") == "V4" }
        assertEquals(listOf("SKIP"), state(page))
        // The page keeps the bundled asset, while the new bundle waits in www_new.
        assertEquals("file:///android_asset/main/index.html", loaded())
        assertEquals("4", File(sandbox, "www_new/index.html").readText())
        assertFalse(File(sandbox, "www").exists())

        val next = launch()
        // Checked right after launch without waiting: the staged bundle is already moved into www
        // before the page loads.
        assertEquals("file://$sandbox/www/index.html", loaded())
        assertEquals("V4", next.data("app.web.version").asString)
        await { state(next) == listOf("SKIP") } // V4 is current now: nothing to update
    }

    @Test
    fun brokenWwwRollsBackToTheOldOneOrIsCleared() {
        // The recorded APK version matches the running one, so the sandbox www is not discarded as
        // outdated.
        sp.put("SP_KEY_APK_VERSION", "1.1.1(1)")
        // An empty index.html makes this www broken; the V0 www_old is moved back in its place and
        // www_old is removed.
        www(File(sandbox, "www"), "V1", "index.html" to "")
        www(File(sandbox, "www_old"), "V0", "index.html" to "0")
        var page = launch()
        assertEquals("0", File(sandbox, "www/index.html").readText())
        assertFalse(File(sandbox, "www_old").exists())
        assertEquals("V0", page.data("app.web.version").asString)

        // Without version.json and with no www_old left, www is deleted. The page falls back to
        // the bundled asset and reports its version V1.0.0.
        File(sandbox, "www/version.json").delete()
        page = launch()
        assertFalse(File(sandbox, "www").exists())
        assertEquals("file:///android_asset/main/index.html", loaded())
        assertEquals("V1.0.0", page.data("app.web.version").asString)
    }
}
