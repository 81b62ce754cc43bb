/*
 * Checks the localStorage the pages see and the bridge's file.exists and file.isDirectory calls
 * across main, mini-app and link pages. Each mini app is started through the main page's
 * nav.miniapp call and its started activity is built by hand, so tests can compare what separate
 * views store. Files are created under java.io.tmpdir and filesDir first, then the pages are asked
 * about paths relative to their own cache, to placeholders and to attempts to leave it.
 */
package com.dratavia.ideallife

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** localStorage and file.exists / file.isDirectory. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * Relative paths from the main page resolve against this directory in these tests, and a link
     * page's against BaseWebView/LINK inside it.
     */
    private val tmp = File(System.getProperty("java.io.tmpdir"))

    private fun startMiniApp(main: Page, townId: Int): Page {
        // Each call uses its own townId and scheme, so two mini apps can run side by side.
        main.js("\$jssdk('nav.miniapp', {urlSchemes: 's$townId', id: 1, appId: 'a', accountId: 2, townId: $townId, applyType: 'INNER', path: '{SANDBOX}/i.html'})")
        Page.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val a = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()
        return Page.of(a.findViewById(R.id._web)).init()
    }

    private fun get(p: Page, key: String) = p.js("localStorage.getItem('$key')")

    @Test
    fun pageLocalStorageIsKeptPerView() {
        val main = startOffline().second
        // A number given to setItem comes back as the string "5".
        main.js("localStorage.setItem('k', 'main'); localStorage.setItem('n', 5)")
        assertEquals("main", get(main, "k"))
        assertEquals("5", get(main, "n"))
        val one = startMiniApp(main, 1)
        val two = startMiniApp(main, 2)
        one.js("localStorage.setItem('k', 'one')")
        two.js("localStorage.setItem('k', 'two')")
        one.js("localStorage.clear()")
        // Clearing mini app one leaves the values of two and of main: each view keeps its own
        // store.
        assertEquals(listOf(null, "two", "main"), listOf(get(one, "k"), get(two, "k"), get(main, "k")))
    }

    @Test
    fun localStorageRulesAndUnhookedLinkPages() {
        val main = startOffline().second
        main.js("localStorage.setItem('a', '1'); localStorage.setItem('b', '2'); localStorage.removeItem('a')")
        assertEquals(listOf(null, "2", null), listOf(get(main, "a"), get(main, "b"), get(main, "missing")))
        // An object without a value still returns true, but nothing is stored for v.
        assertTrue(main.data("localStorage.setItem", "{key: 'v'}").asBoolean)
        assertNull(get(main, "v"))
        assertFalse(main.data("localStorage.setItem", "'notAnObject'").asBoolean)
        assertFalse(main.data("localStorage.removeItem").asBoolean)
        // A missing key makes getItem answer "undefined".
        assertEquals("undefined", main.data("localStorage.getItem", "{}").asString)
        val link = startLink().second
        // A link page has no localStorage.setItem function, yet the bridge calls work there.
        assertEquals("undefined", link.js("typeof localStorage.setItem"))
        assertTrue(link.data("localStorage.setItem", "{key: 'b', value: 'link'}").asBoolean)
        assertEquals("link", link.data("localStorage.getItem", "{key: 'b'}").asString)
        // The link page's write of b leaves main's b at "2".
        assertEquals("2", get(main, "b"))
    }

    private fun ask(p: Page, path: String) =
        listOf("file.exists", "file.isDirectory").joinToString("") { if (p.data(it, "'$path'").asBoolean) "1" else "0" }

    @Test
    fun pageChecksFilesInItsCache() {
        File(tmp, "tA/d").mkdirs()
        File(tmp, "tA/f.txt").writeText("x")
        val main = startOffline().second
        assertEquals("10", ask(main, "tA/f.txt"))
        // A leading slash is still read from the same root.
        assertEquals("11", ask(main, "/tA/d"))
        assertEquals("00", ask(main, "tA/none"))
    }

    @Test
    fun sandboxOnlyForMainAndNoEscapeFromTheCache() {
        File(app.filesDir, "sandbox/s").mkdirs()
        File(tmp, "tA").mkdirs()
        File(tmp, "BaseWebView/LINK").mkdirs()
        File(tmp, "BaseWebView/LINK/l.txt").writeText("x")
        val main = startOffline().second
        assertEquals("11", ask(main, "{SANDBOX}/s"))
        // Paths that climb out with .., and the empty path, answer "00" even where the target
        // exists.
        assertEquals("00", ask(main, "{SANDBOX}/.."))
        assertEquals("00", ask(main, ".."))
        assertEquals("00", ask(main, ""))
        val link = startLink().second
        assertEquals("10", ask(link, "l.txt"))
        // A link page gets no {SANDBOX}, and climbing two levels to the existing tA is refused.
        assertEquals("00", ask(link, "{SANDBOX}/s"))
        assertEquals("00", ask(link, "../../tA"))
    }
}
