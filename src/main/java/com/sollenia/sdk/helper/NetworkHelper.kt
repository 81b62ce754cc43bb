/*
 * Tracks whether reachableHost answers a ping, and maps the current connection to a type string.
 * initialize starts a repeating check and a connectivity listener, and both call checkReachable.
 * checkReachable pings asynchronously and applies a result only if its check started after the
 * last applied one. isReachable stays true until a check reports otherwise.
 */
package com.sollenia.sdk.helper

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.Utils
import com.sollenia.sdk.manager.TimerManager
import com.sollenia.sdk.util.LogUtil

object NetworkHelper {

    private val TAG = NetworkHelper::class.java.simpleName
    /**
     * Start time of the newest check whose result was applied; 0 lets the first result through.
     */
    private var mLastCheckReachableTime = 0L
    var isReachable = true
        private set
    /**
     * The address the reachability check pings.
     */
    var reachableHost = System.getProperty("sollenia.reachable.host") ?: "203.0.113.10"
    /**
     * 2G, 3G and 4G all report as "WWAN"; any other type reports as "UNKNOWN".
     */
    val type: String
        get() {
            return when (NetworkUtils.getNetworkType()) {
                NetworkUtils.NetworkType.NETWORK_2G, NetworkUtils.NetworkType.NETWORK_3G, NetworkUtils.NetworkType.NETWORK_4G -> "WWAN"
                NetworkUtils.NetworkType.NETWORK_WIFI -> "WIFI"
                NetworkUtils.NetworkType.NETWORK_ETHERNET -> "ETHERNET"
                else -> "UNKNOWN"
            }
        }

    fun initialize() {
        // Re-runs checkReachable on a TimerManager loop with an interval of 10000, and again on
        // every connect or disconnect.
        TimerManager.loop({ _, _ -> checkReachable()}, 10000)
        NetworkUtils.registerNetworkStatusChangedListener(object : NetworkUtils.OnNetworkStatusChangedListener {
            override fun onDisconnected() {
                checkReachable()
            }

            override fun onConnected(networkType: NetworkUtils.NetworkType) {
                checkReachable()
            }
        })
    }

    private fun checkReachable() {
        // The start time is recorded before the ping, so checks are ordered by when they started,
        // not by when they finish.
        val startTime = System.currentTimeMillis()
        NetworkUtils.isAvailableByPingAsync(reachableHost, Utils.Callback<Boolean> { result: Boolean ->
            // Ignore results from checks older than the latest one applied
            if (startTime > mLastCheckReachableTime) {
                mLastCheckReachableTime = startTime
                // isReachable is only reassigned and logged when the result differs from the
                // current value.
                if (isReachable != result) {
                    isReachable = result
                    LogUtil.i(TAG, "isAvailableByDnsAsync " + isReachable)
                }
            }
        })
    }
}
