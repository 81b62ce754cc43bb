/*
 * Robolectric tests of the JavaScript bridge between a page and BaseWebView. They cover init and
 * environment injection, the error codes for malformed messages, page-registered handlers
 * answering native and other pages, and progress routing. After a result settles a session, later
 * messages for it are dropped.
 */
package com.dratavia.ideallife

import android.webkit.WebView
import com.dratavia.ideallife.view.BaseWebView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * File-URL pages must not get universal access. init must resolve onInited and expose the
     * environment and app id.
     */
    @Test
    fun initInjectsJssdkAndEnvironment() {
        val (c, page) = startOffline()
        // Pages from file URLs keep the same-origin policy.
        assertFalse(c.get().findViewById<WebView>(R.id._web).settings.allowUniversalAccessFromFileURLs)
        // Set before init so that the injected environment reads DEV. The finally block restores
        // UAT for the tests that follow.
        AppConfig.environment = AppConfig.EnvironmentEnum.DEV
        try {
            page.js("jsbridge.onInited = function (ok) { window.inited = ok }")
            // init returns true synchronously; onInited fires later, so it is awaited.
            assertEquals(true, page.js("jsbridge.init()"))
            Page.waitFor { page.js("window.inited") == true }
            assertEquals("DEV", page.js("jsbridge.environment"))
        } finally {
            AppConfig.environment = AppConfig.EnvironmentEnum.UAT
        }
        assertEquals("com.dratavia.devtool", page.js("jsbridge.appId()"))
        assertEquals("com.dratavia.devtool", page.data("app.id").asString)
    }

    /**
     * Each reply is read as code plus sessionId. "-1" means no session id could be taken from the
     * message.
     */
    @Test
    fun sendAnswersBadMessagesWithErrors() {
        val page = startOffline().second
        // Example: an invalid JSON reply with sessionId -1 turns into "ERR_INVALID_JSON-1".
        fun send(s: String) = JsonParser.parseString(page.js("jsbridge.send('$s')").toString()).asJsonObject
            .let { it["code"].asString + it["sessionId"] }
        assertEquals("ERR_INVALID_JSON-1", send("{"))
        // An action that is not a string counts as invalid JSON, not as a missing action.
        assertEquals("ERR_INVALID_JSON-1", send("""{"action":{}}"""))
        assertEquals("ERR_MISS_ACTION-1", send("""{"sessionId":1}"""))
        assertEquals("ERR_MISS_SESSION_ID-1", send("""{"action":"jssdk.app.id"}"""))
        // A negative id is still echoed back in the reply.
        assertEquals("ERR_INVALID_SESSION_ID-5", send("""{"action":"jssdk.app.id","sessionId":-5}"""))
        // An action without the jssdk. prefix is rejected.
        assertEquals("ERR_INVALID_ACTION-1", send("""{"action":"app.id"}"""))
        // An unknown jssdk action is rejected, but it carries the message's own session id.
        assertEquals("ERR_INVALID_ACTION7", send("""{"action":"jssdk.no.such","sessionId":7}"""))
        assertEquals("SUCCESS7", send("""{"action":"jssdk.app.id","sessionId":7}"""))
    }

    /**
     * Native events reach only handlers that are registered. Calls from another page reach
     * main-page handlers, and thrown values become FAILURE errors.
     */
    @Test
    fun nativeRequestsReachRegisteredPageHandlersAndGetTheirAnswer() {
        val (c, main) = startOffline()
        main.register("event.button.back")
        c.get().onBackPressed()
        Page.waitFor { main.events().size == 1 }
        main.js("\$unregister('event.button.back')")
        c.get().onBackPressed()
        // Waits 100 ms so that a wrongly delivered second event would have had time to arrive.
        idle(100)
        assertEquals(1, main.events().size)
        main.js("\$register('api.sum', function (d, from) { if (d.a < 0) throw 'neg'; return {sum: d.a + d.b, from: from.group} })")
        main.js("\$register('api.later', function () { return new Promise(function (r) { r('done') }) })")
        val link = startLink().second
        // The handler also receives the caller's group, here LINK.
        assertEquals("""{"sum":3,"from":"LINK"}""", link.data("api.sum", "{a: 1, b: 2}").toString())
        // A Promise returned by a handler is awaited and its value is resolved.
        assertEquals("done", link.data("api.later").asString)
        val err = link.exec("api.sum", "{a: -1, b: 0}")["error"].asJsonObject
        assertEquals("FAILURE", err["code"].asString)
        assertEquals("neg", err["message"].asString)
    }

    /**
     * Progress sent before the result reaches the progress callback. The late progress, the second
     * resolve and an unknown session id are all ignored, so got ends with two entries.
     */
    @Test
    fun pageRoutesProgressAndSettlesOnce() {
        val (c, page) = startOffline()
        val web = c.get().findViewById<BaseWebView>(R.id._web)
        // api.* with no main page handler stays pending: native answers it here as an action would.
        page.js("var got = []; \$jssdk('api.none', null, function (p) { got.push(p) })" +
            ".then(function (d) { got.push('ok:' + d) }, function (e) { got.push('err:' + e.code) })")
        // __jssdk._sessionId holds the id of the request just sent.
        val sid = (page.js("__jssdk._sessionId") as Number).toInt()
        web.sendProgress(sid, 50, "DOWNLOADING", "half")
        web.sendResolveResult(sid, 7)
        web.sendProgress(sid, 99, "LATE")
        // sid + 100 names no pending session; the idle and assertion below show that nothing is
        // added for it.
        web.sendResolveResult(sid + 100, 1)
        idle(100)
        assertEquals("""[{"progress":50,"code":"DOWNLOADING","message":"half"},"ok:7"]""", page.js("JSON.stringify(got)"))
    }
}
