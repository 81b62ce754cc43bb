/*
 * Keeps the device's most recent location and passes new fixes on to observers. register
 * subscribes to LocationUtils once, and only when fine-location permission is granted. Its
 * listener writes each reported location into mLastLocation and hands non-null changes to
 * locationObManager. Readers use lastLocation or its JSON form, which stay null until a fix
 * arrives. unregister drops the subscription and clears the flag, so register can subscribe again.
 */
package com.dratavia.ideallife.helper

import android.Manifest
import android.location.Location
import android.os.Bundle

import com.blankj.utilcode.util.PermissionUtils
import com.github.salomonbrys.kotson.jsonObject
import com.google.gson.JsonObject
import com.sollenia.sdk.manager.ObserverManager
import com.sollenia.sdk.util.LocationUtils
import com.sollenia.sdk.util.LogUtil

object LocationHelper {

    private val TAG = javaClass.simpleName

    val locationObManager = ObserverManager<Location>()

    /**
     * Set only after LocationUtils.register returns, so a refused subscription lets a later
     * register call try again.
     */
    private var mIsRegistered: Boolean = false
    private var mLastLocation: Location? = null

    val lastLocation: Location?
        get() = mLastLocation

    fun getLastLocationJsonObject() = mLastLocation?.let { toJsonObject(it) }

    fun register() {
        if (!mIsRegistered) {
            if (PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                try {
                    LocationUtils.register(3000, 300, object : LocationUtils.OnLocationChangeListener {
                        override fun getLastKnownLocation(location: Location?) {
                            mLastLocation = location
                        }

                        override fun onLocationChanged(location: Location?) {
                            // A null location clears the stored fix but notifies no one.
                            mLastLocation = location
                            location?.let { locationObManager.notify(it) }
                        }

                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                            LogUtil.i(TAG, "onStatusChanged: $provider $status")
                        }
                    })
                    mIsRegistered = true
                } catch (e: SecurityException) {
                    LogUtil.i(TAG, "没有定位权限")
                }
            }
        }
    }

    fun unregister() {
        try {
            LocationUtils.unregister()
            mIsRegistered = false
        } catch (e: SecurityException) {
            LogUtil.i(TAG, "没有定位权限")
        }
    }

    /**
     * Gives {"latitude": ..., "longitude": ...} as JSON numbers, or null when no location is
     * given.
     */
    fun toJsonObject(location: Location?): JsonObject? {
        if (location == null) return null
        return jsonObject(
                "latitude" to location.latitude,
                "longitude" to location.longitude
        )
    }
}
