/*
 * Tests the page's map-route action. When the map app's package is installed, the action opens the
 * app's route URI. Without the app it opens a web navigation URL, and a request with missing
 * coordinates starts nothing.
 */
package com.dratavia.ideallife

import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GaoDeMapTest {
    private val to = "{dlat: '30.25', dlon: '120.16', dname: 'Lake'}"

    @Test
    fun mapAppGetsTheRoute() {
        installApp("com.autonavi.minimap")
        val (activity, page) = mainScreen()
        assertTrue(page.data("app.callGaoDeMap", to).asBoolean)
        shadowOf(activity).nextStartedActivity.run {
            assertEquals(Intent.ACTION_VIEW, action)
            // The destination fields are passed on as query parameters in the order dlat, dlon,
            // dname.
            assertEquals("amapuri://route/plan/?dlat=30.25&dlon=120.16&dname=Lake", dataString)
        }
    }

    @Test
    fun withoutTheMapAppTheWebNavigationOpens() {
        val (activity, page) = mainScreen()
        assertTrue(page.data("app.callGaoDeMap", to).asBoolean)
        // The web URL puts the longitude before the latitude (120.16,30.25), which is the reverse
        // of the app URI's dlat-then-dlon order.
        assertEquals("https://uri.amap.com/navigation?to=120.16,30.25,Lake&callnative=1", shadowOf(activity).nextStartedActivity.dataString)
        // Without dlon and dname the call is not ok, and the next check shows no activity was
        // started.
        assertFalse(page.exec("app.callGaoDeMap", "{dlat: '30.25'}")["ok"].asBoolean)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
