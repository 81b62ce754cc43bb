/*
 * Wraps LocationManager so one caller at a time can receive location updates. register picks the
 * best enabled provider, sends the last known fix at once, and replaces any earlier listener.
 * unregister removes it. The single mListener field is shared state, so a second register cancels
 * the first caller's updates.
 */
package com.sollenia.sdk.util

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import com.blankj.utilcode.util.Utils

object LocationUtils {

    /**
     * Holds the listener currently registered, or null. unregister removes it from the manager.
     */
    private var mListener: LocationListener? = null

    /**
     * Looked up from the application on each access instead of being cached.
     */
    private val manager: LocationManager
        get() = Utils.getApp().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    interface OnLocationChangeListener {
        fun getLastKnownLocation(location: Location?)

        fun onLocationChanged(location: Location?)

        fun onStatusChanged(provider: String?, status: Int, extras: Bundle?)
    }

    /**
     * True when either GPS or the network provider is enabled.
     */
    fun isLocationEnabled(): Boolean {
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Listens on the best enabled provider; false when no provider is enabled. Throws SecurityException
     * without the location permission.
     */
    fun register(minTime: Long, minDistance: Long, listener: OnLocationChangeListener): Boolean {
        // The true argument limits the choice to enabled providers. When none is enabled it
        // returns false before unregister, so an earlier listener keeps running.
        val provider = manager.getBestProvider(Criteria(), true) ?: return false
        unregister()
        // Called synchronously, before any update arrives. The location is null when the provider
        // has no cached fix.
        listener.getLastKnownLocation(manager.getLastKnownLocation(provider))
        mListener = object : LocationListener {
            // Provider enable and disable events are not forwarded to the caller.
            override fun onLocationChanged(location: Location) = listener.onLocationChanged(location)

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = listener.onStatusChanged(provider, status, extras)

            override fun onProviderEnabled(provider: String) {}

            override fun onProviderDisabled(provider: String) {}
        }
        // minDistance, in metres, is turned into the float the API takes. This overload delivers
        // callbacks on the calling thread's Looper.
        manager.requestLocationUpdates(provider, minTime, minDistance.toFloat(), mListener!!)
        return true
    }

    fun unregister() {
        mListener?.let { manager.removeUpdates(it) }
        mListener = null
    }
}
