/*
 * Tests the location actions and the location change event against the shadowed LocationManager.
 * LocationHelper is a process-wide object, so reset unregisters it and clears its cached last
 * location by reflection before each test. at builds a fix for the best enabled provider, and
 * moveTo feeds that fix to the shadow. The first test covers reading, change events and a
 * destroyed screen's page no longer receiving them; the second covers permission, foreground state
 * and provider state.
 */
package com.dratavia.ideallife

import android.Manifest
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import com.dratavia.ideallife.activity.LinkActivity
import com.dratavia.ideallife.helper.LocationHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val lm get() = app.getSystemService(LocationManager::class.java)
    private fun at(lat: Double, lon: Double) = Location(lm.getBestProvider(Criteria(), true)).apply { latitude = lat; longitude = lon; time = 1 }
    private fun moveTo(lat: Double, lon: Double) = shadowOf(lm).simulateLocation(at(lat, lon))

    @Before
    fun reset() {
        LocationHelper.unregister() // the helper is a process-wide object
        LocationHelper::class.java.getDeclaredField("mLastLocation").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun pageGetsLocationAndItsChanges() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The last-known location is set before the screen starts, so location.get.last can answer
        // without any new fix.
        shadowOf(lm).setLastKnownLocation(at(1.5, 2.5).provider, at(1.5, 2.5))
        val page = startOffline().second
        assertEquals(true, page.data("location.authorized").asBoolean)
        assertEquals(true, page.data("location.enabled").asBoolean)
        assertEquals(2.5, page.data("location.get.last").asJsonObject["longitude"].asDouble, 0.0)
        page.register("event.location.change")
        moveTo(3.5, 4.5)
        Page.waitFor { page.events().isNotEmpty() }
        // The event comes from the MAIN group and carries the new latitude, and the cached last
        // location follows the fix.
        val e = page.events()[0]
        assertEquals("MAIN", e["from"].asJsonObject["group"].asString)
        assertEquals(3.5, e["data"].asJsonObject["latitude"].asDouble, 0.0)
        assertEquals(4.5, page.data("location.get.last").asJsonObject["longitude"].asDouble, 0.0)
        // A closed screen's page gets no more changes.
        val link = Robolectric.buildActivity(LinkActivity::class.java, Intent(app, LinkActivity::class.java).putExtra("EXTRA_PARAMS", """{"url":"http://127.0.0.1/","title":"t"}""")).setup()
        // A second screen's page registers for the same event before that screen is destroyed.
        val linkPage = Page.of(link.get().findViewById(R.id._web)).init().apply { register("event.location.change") }
        link.pause().stop().destroy()
        shadowOf(lm).simulateLocation(at(5.5, 6.5).apply { time = 10000; elapsedRealtimeNanos = 10_000_000_000 }) // past the 3 s minimum
        // The main page receives the later fix, while the destroyed screen's page still has none.
        Page.waitFor { page.events().size == 2 }
        assertEquals(0, linkPage.events().size)
    }

    @Test
    fun trackedOnlyWithPermissionWhileForeground() {
        val (c, page) = startOffline()
        page.register("event.location.change")
        assertEquals(false, page.data("location.authorized").asBoolean)
        moveTo(1.0, 1.0)
        idle(100)
        // Without permission the fix is ignored, and the last location stays null after idling.
        assertEquals(true, page.data("location.get.last").isJsonNull)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Cycling the lifecycle after the grant makes the screen track again when it resumes.
        c.pause().stop().start().resume()
        moveTo(2.0, 2.0)
        Page.waitFor { page.events().size == 1 }
        c.pause().stop()
        moveTo(3.0, 3.0)
        idle(100)
        // After stop no fix is delivered, so the event count stays at 1.
        assertEquals(1, page.events().size)
        for (p in lm.allProviders) shadowOf(lm).setProviderEnabled(p, false)
        assertEquals(false, page.data("location.enabled").asBoolean)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // One enabled provider, here the network provider, is enough for enabled to be true.
        assertEquals(true, page.data("location.enabled").asBoolean)
    }
}
