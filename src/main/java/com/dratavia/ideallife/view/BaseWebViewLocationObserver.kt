/*
 * Sends each location it receives to the page as an event.location.update request, tagged with the
 * view's group name and carrying the location as JSON.
 */
package com.dratavia.ideallife.view

import android.location.Location
import com.github.salomonbrys.kotson.jsonObject
import com.dratavia.ideallife.helper.LocationHelper

internal class BaseWebViewLocationObserver(private val view: BaseWebView) : (Location) -> Unit {

    override fun invoke(location: Location) {
        view.requestExec(
            "event.location.update",
            jsonObject("group" to view.mGroup.name),
            LocationHelper.toJsonObject(location)
        )
    }
}
