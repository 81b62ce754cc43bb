/*
 * Tests navigation driven by the page. nav.miniapp opens mini-app screens from a set of activity
 * classes, caches them by urlSchemes, and reuses or evicts them; nav.link opens a LinkActivity;
 * nav.main and nav.pop leave a link screen. p builds mini-app params named by urlSchemes, with
 * extra fields appended. open builds whichever class the started intent names. Results are read
 * from the main page and, where needed, from a page on the opened screen.
 */
package com.dratavia.ideallife

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dratavia.ideallife.activity.LinkActivity
import com.dratavia.ideallife.activity.MainActivity
import com.dratavia.ideallife.activity.MainActivity.Companion.EXTRA_ANIM_DURATION
import com.dratavia.ideallife.activity.MiniAppActivity
import com.dratavia.ideallife.view.BaseWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavTest : ScreenTestBase() {
    @Before
    fun freeSlots() = MiniAppActivity.clearCache()

    private fun p(s: String, more: String = "") =
        "{urlSchemes: '$s', id: 1, appId: null, accountId: null, townId: 2, applyName: 'N$s', applyType: 'INNER', path: '{SANDBOX}/$s.html'$more}"

    @Suppress("UNCHECKED_CAST")
    private fun open(i: Intent) = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<MiniAppActivity>, i).setup()

    private fun web(a: Activity): BaseWebView = a.findViewById(R.id._web)
    private fun cache(page: Page, s: String) = page.data("miniapp.cache", "'$s'").asJsonObject

    @Test
    fun miniAppFromPage() {
        val (_, main) = Page.startMain()
        val id = main.send("nav.miniapp", p("a"))
        val c = open(started())
        val mini = c.get()
        // The path placeholder resolves to filesDir/sandbox, and the screen's title comes from
        // applyName.
        assertEquals("file://${app.filesDir}/sandbox/a.html", shadowOf(web(mini)).lastLoadedUrl)
        assertEquals("Na", mini.findViewById<TextView>(R.id._title).text.toString())
        assertTrue(main.result(id)["ok"].asBoolean)
        assertEquals("a", cache(main, "a")["urlSchemes"].asString)
        // The same urlSchemes shows the cached screen again, sliding in.
        val id2 = main.send("nav.miniapp", p("a"))
        val again = started()
        assertEquals(mini.javaClass.name, again.component!!.className)
        // Reuse targets the same class with a 500 ms slide-in and is delivered through newIntent.
        assertEquals(500, again.getIntExtra(EXTRA_ANIM_DURATION, 0))
        c.pause().newIntent(again).resume()
        assertTrue(main.result(id2)["ok"].asBoolean)
    }

    @Test
    fun badParamsAreRejected() {
        val (_, main) = Page.startMain()
        // Params of the wrong shape are refused before any screen starts.
        for (bad in listOf("undefined", "{}", "{urlSchemes: {}}")) assertEquals("ERR_PARAMS_INVALID", main.exec("nav.miniapp", bad).code)
        assertNull(shadowOf(app).nextStartedActivity)
        // Bad values inside otherwise valid params still start a screen, which then finishes
        // itself and answers ERR_PARAMS_INVALID; none of them is cached.
        for (bad in listOf(p(""), p("x", ", id: undefined"), p("x", ", townId: undefined"))) {
            val id = main.send("nav.miniapp", bad)
            val mini = open(started()).get()
            assertEquals("ERR_PARAMS_INVALID", main.result(id).code)
            assertTrue(mini.isFinishing)
        }
        assertEquals(0, cache(main, "x").size())
    }

    @Test
    fun leastRecentlyUsedIsEvicted() {
        val (_, main) = Page.startMain()
        val s = (1..6).map { main.send("nav.miniapp", p("s$it")); open(started()).get() }
        // Six urlSchemes fill six distinct classes.
        assertEquals(6, s.map { it.javaClass }.toSet().size)
        // Reopening s1 makes it the most recently used, which leaves s2 as the oldest.
        main.send("nav.miniapp", p("s1"))
        started()
        main.send("nav.miniapp", p("s7"))
        val i = started()
        // s7 takes over s2's class with no animation, s2 is finished and dropped from the cache,
        // and s1 survives.
        assertEquals(s[1].javaClass.name, i.component!!.className)
        assertEquals(0, i.getIntExtra(EXTRA_ANIM_DURATION, -1))
        assertTrue(s[1].isFinishing)
        assertFalse(s[0].isFinishing)
        assertEquals(0, cache(main, "s2").size())
        // newInstance ends the cached screen and starts afresh.
        main.send("nav.miniapp", p("s1", ", newInstance: true"))
        // newInstance finishes the cached s1 and starts again without the slide.
        assertEquals(0, started().getIntExtra(EXTRA_ANIM_DURATION, -1))
        assertTrue(s[0].isFinishing)
    }

    @Test
    fun backAndClose() {
        val (_, main) = Page.startMain()
        main.send("nav.miniapp", p("i"))
        val inner = open(started()).get()
        val ip = Page.of(web(inner)).init().apply { register("event.button.back") }
        // Back on an INNER screen becomes an event.button.back event for its page, and the screen
        // stays open.
        inner.onBackPressed()
        Page.waitFor { ip.events().isNotEmpty() }
        assertEquals("INNER", ip.events()[0]["from"].asJsonObject["group"].asString)
        assertFalse(inner.isFinishing)
        main.send("nav.miniapp", p("l", ", applyType: 'LIGHT', url: 'http://localhost/l.html'"))
        val light = open(started()).get()
        val w = shadowOf(web(light))
        assertEquals("http://localhost/l.html", w.lastLoadedUrl)
        w.pushEntryToHistory("a")
        w.pushEntryToHistory("b")
        light.findViewById<View>(R.id._back).performClick()
        // A LIGHT app loads its url, and the back button steps back once in the web history.
        assertEquals(1, w.goBackInvocations)
        // Close slides the screen out and keeps it for reuse.
        light.findViewById<View>(R.id._close).performClick()
        idle(600)
        assertFalse(light.isFinishing)
        // After 600 ms the root view sits at the screen height, below the window, while the
        // activity stays alive and cached.
        assertEquals(app.resources.displayMetrics.heightPixels.toFloat(), (light.window.decorView as ViewGroup).getChildAt(0).y)
        assertEquals("l", cache(main, "l")["urlSchemes"].asString)
    }

    @Test
    fun apiGoesToMainPage() {
        val (_, main) = Page.startMain()
        main.register("api.user", "{name: 'n'}")
        main.js("\$register('api.fail', function () { throw 'no' })")
        main.send("nav.miniapp", p("a"))
        val mini = Page.of(web(open(started()).get())).init()
        // api.* actions called from the mini page are answered by the main page, which sees the
        // INNER group and the q parameter.
        assertEquals("n", mini.data("api.user", "{q: 1}").asJsonObject["name"].asString)
        val ev = main.events().single()
        assertEquals("INNER", ev["from"].asJsonObject["group"].asString)
        assertEquals(1, ev["data"].asJsonObject["q"].asInt)
        // A main-page handler that throws makes the call fail with FAILURE.
        assertEquals("FAILURE", mini.exec("api.fail").code)
    }

    @Test
    fun linkScreen() {
        val (_, main) = Page.startMain()
        main.send("nav.link", "{url: 'http://localhost/x', title: 'T'}")
        val link = Robolectric.buildActivity(LinkActivity::class.java, started()).setup().get()
        val web = web(link)
        val w = shadowOf(web)
        val title = link.findViewById<TextView>(R.id._title)
        assertEquals("http://localhost/x", w.lastLoadedUrl)
        assertEquals("T", title.text.toString())
        w.webChromeClient!!.onReceivedTitle(web, "Page")
        // The title the web page reports replaces the title from the params.
        assertEquals("Page", title.text.toString())
        w.pushEntryToHistory("a")
        w.pushEntryToHistory("b")
        link.onBackPressed()
        // Back with history steps back and keeps the screen open.
        assertEquals(1, w.goBackInvocations)
        assertFalse(link.isFinishing)
        val lp = Page.of(web).init()
        assertTrue(lp.data("nav.main").asBoolean)
        val i = started()
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        // nav.main starts MainActivity with FLAG_ACTIVITY_NEW_TASK, and nav.pop then finishes the
        // link screen.
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(lp.data("nav.pop").asBoolean)
        assertTrue(link.isFinishing)
    }

    @Test
    fun linkRejectsBadUrl() {
        val (_, main) = Page.startMain()
        // A call without any params is refused before a screen starts.
        assertEquals("ERR_PARAMS_INVALID", main.exec("nav.link").code)
        val id = main.send("nav.link", "{url: 'not a url'}")
        val link = Robolectric.buildActivity(LinkActivity::class.java, started()).setup().get()
        assertEquals("ERR_PARAMS_INVALID", main.result(id).code)
        // A url that does not parse still starts the screen, which finishes itself and answers
        // ERR_PARAMS_INVALID.
        assertTrue(link.isFinishing)
    }
}
