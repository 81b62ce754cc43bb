package com.dratavia.ideallife

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.dratavia.ideallife.activity.MainActivity
import com.dratavia.ideallife.updater.Updater
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.util.WeakHashMap

/**
 * Plays a web page for a real WebView: evaluateJavascript runs in a Rhino scope where `jsbridge`
 * calls the Java object the app added under that name, as the WebView would.
 */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    @field:RealObject
    private lateinit var real: WebView

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val result = Page.of(real).js(script)
        callback?.onReceiveValue(if (result == null || result is org.mozilla.javascript.Undefined) "null" else result.toString())
    }
}

class Page private constructor(private val web: WebView) {
    private val scope = Context.enter().let { cx ->
        cx.languageVersion = Context.VERSION_ES6
        cx.wrapFactory.isJavaPrimitiveWrap = false
        cx.initStandardObjects().also { s ->
            ScriptableObject.putProperty(s, "window", s)
            ScriptableObject.putProperty(s, "__native", Context.javaToJS(NativeBridge(), s))
            cx.evaluateString(s, BOOT, "page", 1, null)
            Context.exit()
        }
    }
    private var mCount = 0

    /** Forwards to the interface the app added, read at each call as a page would see it. */
    inner class NativeBridge {
        private fun bridge(): Any = shadowOf(web).getJavascriptInterface("jsbridge") ?: throw IllegalStateException("no jsbridge")

        fun call(method: String, arg: String?): String? {
            val b = bridge()
            val m = if (arg == null) b.javaClass.getMethod(method) else b.javaClass.getMethod(method, String::class.java)
            return (if (arg == null) m.invoke(b) else m.invoke(b, arg))?.toString()
        }
    }

    fun js(source: String): Any? {
        val cx = Context.enter()
        try {
            cx.languageVersion = Context.VERSION_ES6
            cx.wrapFactory.isJavaPrimitiveWrap = false
            return cx.evaluateString(scope, source, "page", 1, null).also { cx.processMicrotasks() }
        } finally {
            Context.exit()
        }
    }

    /** Calls jsbridge.init() and waits until the injected jssdk has run. */
    fun init(): Page {
        js("jsbridge.init()")
        waitFor { js("typeof \$jssdk") == "function" }
        return this
    }

    /** Starts $jssdk(action, params) without waiting; [result] reads its outcome. */
    fun send(action: String, params: String = "undefined"): Int {
        val id = ++mCount
        js("__r[$id] = null; __p[$id] = []; \$jssdk('$action', $params, function (p) { __p[$id].push(p) })" +
            ".then(function (d) { __r[$id] = {ok: true, data: d === undefined ? null : d} }," +
            " function (e) { __r[$id] = {ok: false, error: e} })")
        return id
    }

    fun pending(id: Int) = js("__r[$id] === null") == true

    /** The progress messages the call got so far. */
    fun progress(id: Int): JsonArray = JsonParser.parseString(js("JSON.stringify(__p[$id])").toString()).asJsonArray

    /** The outcome of a call: {"ok":true,"data":…} or {"ok":false,"error":{code,message}}, plus "progress":[…]. */
    fun result(id: Int, timeout: Long = 5000): JsonObject {
        waitFor(timeout) { !pending(id) }
        return JsonParser.parseString(js("JSON.stringify(__r[$id])").toString()).asJsonObject.apply { add("progress", progress(id)) }
    }

    /** $jssdk(action, params), waiting for its normal or promise outcome. */
    fun exec(action: String, params: String = "undefined", timeout: Long = 5000) = result(send(action, params), timeout)

    /** The data of a successful exec; fails with the error otherwise. */
    fun data(action: String, params: String = "undefined", timeout: Long = 5000): JsonElement {
        val r = exec(action, params, timeout)
        check(r["ok"].asBoolean) { "$action failed: $r" }
        return r["data"]
    }

    /** Registers a page handler that records what native sends and answers with [answer]. */
    fun register(event: String, answer: String = "true") {
        js("\$register('$event', function (data, from) { __ev.push({event: '$event', data: data, from: from}); return $answer })")
    }

    fun events(): List<JsonObject> =
        JsonParser.parseString(js("JSON.stringify(__ev)").toString()).asJsonArray.map { it.asJsonObject }

    companion object {
        private val pages = WeakHashMap<WebView, Page>()

        fun of(web: WebView): Page = pages.getOrPut(web) { Page(web) }

        /** Starts the main screen as the launcher does (App is already up) and inits its page. */
        fun startMain(intent: Intent? = null): Pair<MainActivity, Page> = launchMain(intent).let { it.first.get() to it.second }

        fun launchMain(intent: Intent? = null): Pair<ActivityController<MainActivity>, Page> {
            // The updater is a process-wide singleton; each test starts a fresh one, as a new process would.
            Updater::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
            val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            return c to of(c.get().findViewById(R.id._web)).init()
        }

        private const val BOOT = "var __r = {}, __p = {}, __ev = [];" +
            "var jsbridge = { init: function (p) { return __native.call('init', p === undefined ? '' : String(p)) == 'true' }," +
            " appId: function () { return String(__native.call('appId', null)) }," +
            " send: function (s) { return String(__native.call('send', String(s))) } };" +
            "window.localStorage = {};"

        /** Runs the main looper until [done] holds, letting worker threads finish in between. */
        fun waitFor(timeout: Long = 5000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeout
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(10)
            }
        }
    }
}
