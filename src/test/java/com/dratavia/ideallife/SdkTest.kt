/*
 * Drives the SDK helpers and managers directly under Robolectric, one test per helper, checking
 * how each behaves on edge cases. Outcomes that arrive asynchronously go through one funnel:
 * callback() registers a CallbackManager callback that turns every success, failure or progress
 * into a string in the results queue, and next() takes those strings in order. JUnit builds a new
 * instance for each test, so queued strings never carry over from one test to the next. Some tests
 * read or set private static fields by reflection (the scan observers, the timer futures, the
 * callback id counter) to reach state that has no public access.
 */
package com.dratavia.ideallife

import android.content.Context
import android.hardware.Camera
import android.net.wifi.ScanResult
import android.util.LongSparseArray
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.view.Surface
import android.view.WindowManager
import com.dratavia.ideallife.helper.MainServerHelper
import com.dratavia.ideallife.helper.OkHttpHelper
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sollenia.sdk.helper.WifiHelper
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.manager.ObserverManager
import com.sollenia.sdk.manager.SandboxManager
import com.sollenia.sdk.manager.TimerManager
import com.sollenia.sdk.other.DataUrl
import com.sollenia.sdk.util.CameraUtil
import com.sollenia.sdk.util.FileUtil
import com.sollenia.sdk.util.GsonUtil
import com.sollenia.sdk.util.TypeUtil
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SdkTest {
    private val results = LinkedBlockingQueue<String>()
    /**
     * Returns the id CallbackManager hands out; the three outcomes are rendered as "ok <result>",
     * "<code> <message>" and "p<progress>" so tests can compare plain strings.
     */
    private fun callback() = CallbackManager.build(object : CallbackManager.Callback {
        override fun onSuccess(result: Any?) = results.put("ok $result")
        override fun onFailed(code: String, message: String) = results.put("$code $message")
        override fun onProgress(progress: Int, code: String, message: String) = results.put("p$progress")
    })
    /**
     * Gives null instead of blocking when nothing arrives within five seconds, so a missing
     * callback shows up as an assertion mismatch rather than a hang.
     */
    private fun next() = results.poll(5, TimeUnit.SECONDS)

    /**
     * Runs one connect, update and forget cycle on the shadow WifiManager, then feeds fake scan
     * batches to a Scanner.
     */
    @Test
    fun wifiHelperEnablesConnectsScansAndForgets() {
        val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Starts disabled so enable() has to switch Wi-Fi on; the assertion needs both its return
        // value and the manager's new state.
        wm.isWifiEnabled = false
        assertTrue(WifiHelper.enable() && wm.isWifiEnabled)
        WifiHelper.ssid = "home"
        WifiHelper.password = "pw"
        wm.connectionInfo // Robolectric makes it lazily; made here first, the poll below can't replace the one set further down
        // An empty type with a non-empty password is stored as WPA-PSK, as the key-management
        // check two lines down shows.
        WifiHelper.connect("", callback())
        var config: WifiConfiguration? = null
        // connect works off the calling thread, so the test polls until a configured network
        // exists and keeps it for the checks below.
        Page.waitFor { wm.configuredNetworks.firstOrNull().also { config = it } != null }
        // SSID and key are stored wrapped in double quotes, hence the quoted words in the expected
        // string.
        assertEquals("\"home\" \"pw\" true", "${config!!.SSID} ${config!!.preSharedKey} ${config!!.allowedKeyManagement[WifiConfiguration.KeyMgmt.WPA_PSK]}")
        // Reporting a connection on the new network id with an address is what the pending connect
        // is then expected to answer with "ok null".
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().apply {
            shadowOf(this).setNetworkId(config!!.networkId)
            shadowOf(this).setInetAddress(InetAddress.getByName("127.0.0.1"))
        })
        assertEquals("ok null", next())
        WifiHelper.password = "" // an empty password makes any type OPEN; the existing network is updated
        WifiHelper.connect("WEP", callback())
        assertEquals("ok null", next())
        // single() fails if a second network had been added instead of the first being updated.
        assertTrue(wm.configuredNetworks.single().allowedKeyManagement[WifiConfiguration.KeyMgmt.NONE])
        WifiHelper.removeAllNetwork()
        assertTrue(wm.configuredNetworks.isEmpty())
        WifiHelper.disconnect()
        // The fixed address is only expected when the host reports no hardware address for wlan0;
        // otherwise the result is not checked.
        if (NetworkInterface.getByName("wlan0")?.hardwareAddress == null) assertEquals("02:00:00:00:00:00", WifiHelper.getMacAddress())

        val found = mutableListOf<String>()
        // The callback receives each listed item as JSON; after stop() no further batch reaches
        // it, as the last assertion checks.
        val scanner = WifiHelper.Scanner().apply { setCallback { found.add(it.toJSONString()) }; start() }
        @Suppress("UNCHECKED_CAST")
        val observers = WifiHelper::class.java.getDeclaredField("mScanObManager").apply { isAccessible = true }.get(null) as ObserverManager<List<ScanResult>>
        fun scan(vararg r: Triple<String, String, Int>) =
            observers.notify(r.map { ShadowScanResult.newInstance(it.first, "b", it.second, it.third, 2412) })
        // Of six results, the two "a" entries collapse to the stronger WPA one at -40 and the
        // blank SSID is dropped, so four items get ids 0 to 3; capabilities map WPA2-PSK to WPA,
        // WPA2-EAP to WPA_EAP, WEP to WEP and plain ESS to OPEN.
        scan(Triple("a", "[WPA2-PSK-CCMP]", -40), Triple("a", "[WEP]", -70), Triple("b", "[WPA2-EAP-CCMP]", -50),
            Triple("c", "[WEP]", -60), Triple("d", "[ESS]", -30), Triple("", "[ESS]", 0))
        assertEquals(listOf("""{"id":0,"ssid":"a","type":"WPA","rssi":-40}""", """{"id":1,"ssid":"b","type":"WPA_EAP","rssi":-50}""",
            """{"id":2,"ssid":"c","type":"WEP","rssi":-60}""", """{"id":3,"ssid":"d","type":"OPEN","rssi":-30}"""), found)
        // The lookup by id holds the last "a" seen (WEP, -70), not the stronger one reported in
        // the list.
        assertEquals("WEP -70", scanner.getResultById(0)!!.let { "${it.type} ${it.rssi}" })
        scanner.stop()
        scan(Triple("e", "[ESS]", -1))
        // Still four after stop(): the "e" batch was not delivered.
        assertEquals(4, found.size)
    }

    /**
     * Prints each result as hex so byte order is visible: 0x12345678 is written 78 56 34 12, low
     * byte first.
     */
    @Test
    fun typeUtilWritesLowByteFirst() {
        // Two lowercase hex digits per byte; a null array stays null, so an unsupported type shows
        // as null in the list.
        fun hex(d: Any) = TypeUtil.toByteArray(d)?.joinToString("") { "%02x".format(it) }
        // Short -2 is 0xfffe and reads feff; the negative Int still gives efcdab89; Long takes
        // eight bytes, true one byte 01, a String its character bytes, and Double 1.5 gives null.
        assertEquals(listOf("78563412", "efcdab89", "3412", "feff", "0807060504030201", "01", "6869", null),
            listOf(hex(0x12345678), hex(0x89abcdef.toInt()), hex(0x1234.toShort()), hex((-2).toShort()), hex(0x0102030405060708L), hex(true), hex("hi"), hex(1.5)))
    }

    @Test
    fun timerManagerTimesOutCancelsAndLoops() {
        val hits = LinkedBlockingQueue<String>()
        TimerManager.timeout({ hits.put("t") }, 50)
        TimerManager.cancel(TimerManager.timeout({ hits.put("cancelled") }, 50))
        // The loop callback throws on every run yet runs all three times; its second argument is
        // true only on the last run, giving lfalse, lfalse, ltrue.
        TimerManager.loop({ _, last -> hits.put("l$last"); error("keeps looping") }, 20, 3)
        // A count of 0 runs nothing, so "never" must not appear.
        TimerManager.loop({ _, _ -> hits.put("never") }, 20, 0)
        Thread.sleep(400)
        // Sorted because the loop runs and the timeout interleave; "cancelled" must be absent
        // since it was cancelled before its 50 ms passed.
        assertEquals(listOf("lfalse", "lfalse", "ltrue", "t"), hits.sorted())
        // Several threads schedule at once: ids stay unique, and each fired one-shot leaves no entry.
        val ids = ConcurrentHashMap.newKeySet<Long>()
        // 2000 is four threads times 500 zero-delay timeouts each.
        val fired = CountDownLatch(2000)
        (1..4).map { thread { repeat(500) { ids.add(TimerManager.timeout({ fired.countDown() }, 0)) } } }.forEach { it.join() }
        fired.await(5, TimeUnit.SECONDS)
        // A duplicate id would collapse in the set and leave fewer than 2000.
        assertEquals(2000, ids.size)
        // The private map of scheduled futures, keyed by timer id, is read from the TimerManager
        // object itself.
        val futures = TimerManager::class.java.getDeclaredField("mFutureList").apply { isAccessible = true }.get(TimerManager) as LongSparseArray<*>
        assertTrue(ids.none { futures.indexOfKey(it) >= 0 })
    }

    @Test
    fun observerManagerHoldsWeaklyIgnoresDuplicatesAndSurvivesThrows() {
        val om = ObserverManager<Int>()
        val got = mutableListOf<String>()
        // bad throws on every notify and is added before a, so "a1" arriving shows a throw does
        // not stop the rest.
        val bad: (Int) -> Unit = { throw IllegalStateException() }
        val a: (Int) -> Unit = { got.add("a$it") }
        om.add(bad)
        om.add(a)
        // The same lambda added twice still yields a single "a1".
        om.add(a)
        // The lambda created here has no reference outside the manager once the call returns.
        fun addUnheld(tag: String) = om.add { got.add("$tag$it") }
        addUnheld("w")
        // Repeated gc with short pauses gives the weak reference time to clear, so "w1" is absent
        // below.
        repeat(5) { System.gc(); Thread.sleep(20) }
        om.notify(1)
        assertEquals(listOf("a1"), got)
        om.remove(a)
        om.remove(bad)
        // Empty after removing just the two held observers, so the collected one is gone as well.
        assertTrue(om.isEmpty)
    }

    @Test
    fun dataUrlParsesAndNamesSuffix() {
        val png = DataUrl.parse("data:image/png;base64,AAEC")!!
        assertEquals("image/png .png 0,1,2", "${png.format} ${png.suffix} ${png.data.joinToString(",")}")
        // The type match ignores case, so image/jpeg and image/JPG both give .jpg; an unknown type
        // gives an empty suffix.
        assertEquals(listOf(".jpg", ".jpg", ".gif", ""), listOf("image/jpeg", "image/JPG", "image/gif", "text/plain").map { DataUrl.parse("data:$it;base64,AA==")!!.suffix })
        // Each of these gives null: empty input, no data: prefix, no ;base64 marker, empty type,
        // empty payload, two markers, undecodable payload; the input itself is the failure
        // message.
        for (bad in listOf("", "image/png;base64,AA==", "data:image/png,AA==", "data:;base64,AA==", "data:image/png;base64,",
                "data:a;base64,b;base64,AA==", "data:image/png;base64,%%%")) assertNull(bad, DataUrl.parse(bad))
    }

    @Test
    fun cameraUtilPicksDegreeAndSizes() {
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Expected preview degree for each display rotation: 90 to 0, 180 to 270, 270 to 180, 0 to
        // 90.
        for ((rotation, degree) in listOf(Surface.ROTATION_90 to 0, Surface.ROTATION_180 to 270, Surface.ROTATION_270 to 180, Surface.ROTATION_0 to 90)) {
            shadowOf(wm.defaultDisplay).setRotation(rotation)
            assertEquals(degree, CameraUtil.getPreviewDegree(wm))
        }
        // The ratio used below is 470 / 320, about 1.47.
        assertEquals("320x470", "${wm.defaultDisplay.width}x${wm.defaultDisplay.height}")
        val camera = Camera.open()
        fun sizes(vararg s: Int) = s.toList().chunked(2).map { camera.Size(it[0], it[1]) }
        // Ratio long/short vs 1.47; equal differences go to the later size; the sixth (exact) is not compared.
        val preview = CameraUtil.findBestPreviewSize(wm, sizes(1280, 720, 720, 480, 480, 720, 1920, 1080, 640, 480, 470, 320))
        assertEquals("480x720", "${preview.width}x${preview.height}")
        // Nearest to 16:9, from the last size up to the first one wider than 1.5 x 320.
        val picture = CameraUtil.findBestPictureSize(wm, sizes(1280, 720, 480, 360, 470, 320, 320, 240))
        assertEquals("470x320", "${picture.width}x${picture.height}")
        camera.release()
    }

    @Test
    fun fileUtilAndSandboxManagerPaths() {
        // The helper's text must equal reading the asset directly; a missing asset gives null.
        assertEquals(app.assets.open("main/version.json").reader().readText(), FileUtil.loadFromAssetsAsString(app, "main/version.json"))
        assertNull(FileUtil.loadFromAssets(app, "main/none"))
        val dir = File(app.cacheDir, "fu").apply { mkdirs() }
        val file = File(dir, "f").apply { writeText("x") }
        assertArrayEquals("x".toByteArray(), FileUtil.load(file.path))
        // del on a non-empty directory returns false and keeps it; deleting the file by path
        // succeeds, a second del of the gone file returns false, and the directory is left
        // standing.
        assertEquals(listOf(false, true, false, true), listOf(FileUtil.del(dir), FileUtil.del(file.path), FileUtil.del(file), dir.exists()))

        val both = JsonObject().apply { addProperty("{SANDBOX}", "/s"); addProperty("{CACHE}", "/c") }
        val cacheOnly = JsonObject().apply { addProperty("{CACHE}", "/c") }
        // {SANDBOX} and {CACHE} are replaced from the object; a path with no placeholder is put
        // under {CACHE}; without a {SANDBOX} key the whole path is treated as plain and prefixed
        // with /c; a null object leaves it unchanged.
        assertEquals(listOf("/s/a", "/c/a", "/c/a.txt", "/c/{SANDBOX}/a", "a"), listOf(SandboxManager.fillPlaceHolder("{SANDBOX}/a", both),
            SandboxManager.fillPlaceHolder("{CACHE}/a", both), SandboxManager.fillPlaceHolder("a.txt", both),
            SandboxManager.fillPlaceHolder("{SANDBOX}/a", cacheOnly), SandboxManager.fillPlaceHolder("a", null)))
        val sub = File(app.cacheDir, "SandboxManager/sub")
        // getCacheDir creates the subdirectory under cacheDir/SandboxManager and returns its
        // absolute path.
        assertTrue(SandboxManager.getCacheDir("/sub") == sub.absolutePath && sub.isDirectory)
        val paths = listOf("png", ".png", "").map { SandboxManager.buildNewCacheFilePath(it) }
        // The suffix may come with or without its dot, yet exactly one dot precedes png, and two
        // calls give different names.
        assertTrue(paths[0].endsWith(".png") && paths[1].endsWith(".png") && !paths[1].endsWith("..png") && paths[0] != paths[1])
        // With no suffix the name is two digit groups joined by a hyphen, directly in the
        // SandboxManager cache directory.
        assertTrue(paths[2].matches(Regex(Regex.escape(File(app.cacheDir, "SandboxManager").absolutePath) + "/\\d+-\\d+")))
    }

    @Test
    fun callbackManagerGivesOneTerminalResultAndWrapsIds() {
        val id = callback()
        CallbackManager.progress(id, 5, "", "")
        // After a success, the later fail and progress on the same id are dropped, so only "p5"
        // and "ok 1" are recorded.
        CallbackManager.success(id, 1)
        CallbackManager.fail(id)
        CallbackManager.progress(id, 6, "", "")
        val other = callback()
        // cancel reports CANCEL with its fixed message, and the success after it is dropped.
        CallbackManager.cancel(other)
        CallbackManager.success(other)
        assertEquals(listOf("p5", "ok 1", "CANCEL 用户取消"), results.toList())
        // Sets the private static counter to 9999: the next id handed out is 10000, and the one
        // after it restarts at 1.
        CallbackManager::class.java.getDeclaredField("mId").apply { isAccessible = true }.set(null, 9999)
        assertEquals(listOf(10000, 1), listOf(callback(), callback()))
    }

    @Test
    fun gsonUtilDefaultsOnNull() {
        // Java null and JsonNull fall back alike: false, empty string, -1 for each number type,
        // null for object and array.
        for (e in listOf(null, JsonNull.INSTANCE)) {
            assertEquals(listOf(false, "", -1, -1f, -1.0, null, null), listOf(GsonUtil.getBoolean(e), GsonUtil.getString(e),
                GsonUtil.getInt(e), GsonUtil.getFloat(e), GsonUtil.getDouble(e), GsonUtil.getJsonObject(e), GsonUtil.getJsonArray(e)))
        }
        // A given default replaces the empty string, and a numeric string converts to Int 3.
        assertEquals("d 3", GsonUtil.getString(JsonNull.INSTANCE, "d") + " " + GsonUtil.getInt(JsonPrimitive("3")))
    }

    @Test
    fun assertResponseFailsOnEmptyCodeAndFormat() {
        // A 200 OK response with the given body and no media type, checked with a fresh callback
        // that records any failure.
        fun check(body: String) = MainServerHelper.assertResponse(Response.Builder().request(Request.Builder().url("http://127.0.0.1/").build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(null, body)).build(), callback())
        // An empty body, a non-zero code and a non-object body each return null and report one
        // failure.
        assertEquals(listOf(null, null, null), listOf(check(""), check("""{"code":7,"msg":"no"}"""), check("[1]")))
        // A code of "0" sent as a string is accepted and the parsed object comes back.
        assertEquals("v", check("""{"code":"0","d":"v"}""")!!["d"].asString)
        // ERR_SERVER_FORMAT is cut to its code so its message is not compared; the other two keep
        // code and message, such as ERR_SERVER_CODE_7 with the server's msg.
        assertEquals(listOf("ERR_SERVER_EMPTY 操作失败", "ERR_SERVER_CODE_7 no", "ERR_SERVER_FORMAT"), results.map { it.substringBefore(" ", it).let { c -> if (c == "ERR_SERVER_FORMAT") c else it } })
    }

    @Test
    fun checkOnlineSucceedsOnceReachableElseTimesOut() {
        val addr = InetAddress.getByName("127.0.0.1")
        // Starting and stopping a server yields a port on which nothing listens afterwards.
        val port = MockWebServer().run { start(addr, 0); port.also { shutdown() } }
        val helper = OkHttpHelper(OkHttpClient()).apply { setBaseUrl("http://127.0.0.1:$port") }
        // With nothing listening, the first check ends in ERR_TIMEOUT within next()'s five
        // seconds.
        helper.checkOnline(callback())
        assertEquals("ERR_TIMEOUT 服务器连接超时", next())
        helper.checkOnline(callback())
        Thread.sleep(700)
        // The server appears 700 ms after the second check started, so its success shows the check
        // keeps trying until the port answers.
        val server = MockWebServer().apply { repeat(5) { enqueue(MockResponse()) }; start(addr, port) }
        assertEquals("ok null", next())
        Thread.sleep(1100)
        // After a further 1.1 s only one request has arrived although five responses were queued:
        // the check stops once it succeeds.
        assertEquals(1, server.requestCount)
        server.shutdown()
    }
}
