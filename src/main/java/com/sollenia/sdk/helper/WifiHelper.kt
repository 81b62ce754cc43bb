/*
 * Wraps the platform WifiManager in a singleton that must be given a Context through initialize
 * first, since most methods call assertInitialize and throw otherwise. initialize also starts a
 * repeating timer that, while mScanObManager has any observer, starts scans and pushes results to
 * observers. The nested Scanner registers as one such observer and reduces raw results to one
 * Result per SSID. connect reads the shared ssid, identity and password fields, saves a network
 * built by setWifiConfiguration, then polls the connection and reports through CallbackManager by
 * callback id.
 */
package com.sollenia.sdk.helper

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiEnterpriseConfig
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.util.Log
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.manager.ObserverManager
import com.sollenia.sdk.manager.TimerManager
import com.sollenia.sdk.util.LogUtil
import java.net.NetworkInterface
import org.json.JSONObject

object WifiHelper {

    /**
     * Shared inputs for connect, read on its worker thread when it runs, so set them before
     * calling connect.
     */
    var ssid = ""
    var password = ""
    var identity = ""
    val TAG = WifiHelper::class.java.simpleName

    private var mStart = false
    internal var mWifiManager: WifiManager? = null

    /**
     * Fan-out point for scan results; the loop in initialize only scans while this has at least
     * one observer.
     */
    internal val mScanObManager =
        ObserverManager<List<ScanResult>>()

    fun initialize(context: Context) {
        mWifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Poll scan results periodically while anyone is observing
        TimerManager.loop({ _, _ ->
            if (mWifiManager!!.isWifiEnabled && !mScanObManager.isEmpty) {
                // Results are read before startScan, so observers receive the previous scan's list
                // while a new scan begins.
                val list = mWifiManager!!.scanResults
                mWifiManager!!.startScan()
                mScanObManager.notify(list)
            }
        }, 5 * 1000)
    }

    /**
     * Throws a plain Exception when initialize has not stored a WifiManager.
     */
    private fun assertInitialize() {
        if (mWifiManager == null) {
            throw Exception("WifiHelper未初始化");
        }
    }

    /**
     * Returns true without calling the platform if Wi-Fi is already on, otherwise whatever
     * setWifiEnabled reports.
     */
    fun enable(): Boolean {
        assertInitialize()
        if (!mWifiManager!!.isWifiEnabled) {
            return mWifiManager!!.setWifiEnabled(true);
        }
        return true
    }

    fun getWifiInfo(): WifiInfo {
        assertInitialize();
        return mWifiManager!!.connectionInfo
    }

    fun getMacAddress(): String {
        assertInitialize();
        return try {
            // Reads the hardware address of the interface named wlan0; a missing interface or null
            // address throws and yields the fixed fallback string.
            val bytes: ByteArray? = NetworkInterface.getByName("wlan0").hardwareAddress
            // %02x prints a negative byte as its unsigned value, so a byte of -1 becomes ff.
            String.format(
                "%02x:%02x:%02x:%02x:%02x:%02x",
                bytes!![0],
                bytes[1],
                bytes[2],
                bytes[3],
                bytes[4],
                bytes[5]
            )
        } catch (e: Exception) {
            "02:00:00:00:00:00"
        }
    }

    fun disconnect() {
        mWifiManager!!.disconnect()
    }

    fun removeAllNetwork() {
        assertInitialize()
        // A null list is skipped; each saved network is removed by its id.
        val networks = mWifiManager!!.configuredNetworks
        if (networks != null) {
            for (config in networks) {
                mWifiManager!!.removeNetwork(config.networkId)
            }
        }
    }

    /**
     * Returns at once; the work runs on a new thread and the outcome reaches the caller only
     * through CallbackManager under callbackId.
     */
    fun connect(type: String, callbackId: Int) {
        assertInitialize();
        Thread {
            try {
                val networkId: Int;
                // A saved network with this SSID is rewritten and updated rather than added again.
                val config = getWifiConfiguration(ssid)
                if (config != null) {
                    setWifiConfiguration(config, ssid, identity, password, type)
                    val id = mWifiManager!!.updateNetwork(config)
                    Log.i(TAG, "updateNetwork $id");
                    networkId = id;
                } else {
                    val data = WifiConfiguration()
                    setWifiConfiguration(data, ssid, identity, password, type)
                    val id = mWifiManager!!.addNetwork(data)
                    Log.i(TAG, "addNetwork $id");
                    networkId = id;
                }
                // A negative id from addNetwork or updateNetwork is reported as
                // ERR_ALREADY_EXISTS.
                if (networkId < 0) {
                    CallbackManager.fail(callbackId, "ERR_ALREADY_EXISTS", "已存在由其它应用创建的相同名称的热点");
                    return@Thread;
                }
                // Passing true asks the platform to connect to this network, disabling the others.
                if (!mWifiManager!!.enableNetwork(networkId, true)) {
                    CallbackManager.fail(callbackId, "FAILURE", "无法应用热点");
                    return@Thread;
                }
                // Success needs the current connection to be this network with a nonzero IP
                // address; the timer is then cancelled so no later tick reports failure. When the
                // loop signals over, failure is reported.
                TimerManager.loop({ id, over ->
                    if (over) {
                        CallbackManager.fail(callbackId, "FAILURE", "无法连接热点");
                    } else {
                        val info = getWifiInfo();
                        if (info.networkId == networkId) {
                            if (info.ipAddress != 0) {
                                CallbackManager.success(callbackId);
                                TimerManager.cancel(id);
                            }
                        }
                    }
                }, 500, 20);
            } catch (e: Exception) {
                e.printStackTrace();
                // Any exception, including one thrown by getWifiInfo inside the thread, ends in
                // errSystem; a null message becomes an empty string.
                CallbackManager.errSystem(callbackId, e.message ?: "");
            }
        }.start();
    }

    internal fun getWifiConfiguration(ssid: String): WifiConfiguration? {
        assertInitialize();
        try {
            val networks = mWifiManager!!.configuredNetworks
            // A null list throws here and is caught, so both no match and no list give null.
            for (config in networks) {
                // Saved SSIDs carry quotes, the same form setWifiConfiguration writes.
                if (config.SSID == "\"$ssid\"") {
                    return config;
                }
            }
            return null;
        } catch (e: Exception) {
            return null;
        }
    }

    internal fun setWifiConfiguration(
        config: WifiConfiguration,
        ssid: String,
        identity: String = "",
        pwd: String = "",
        type: String = "OPEN"
    ) {
        // An empty SSID leaves config untouched.
        if (ssid.isEmpty()) {
            return
        }

        // Example: type "WEP" with empty pwd becomes OPEN; type "" with pwd "abc" becomes WPA; a
        // nonempty type with a password is kept.
        var security = type;
        if (pwd.isNotEmpty()) {
            if (security.isEmpty()) {
                security = "WPA";
            }
        } else {
            security = "OPEN";
        }

        // Clearing matters when connect reuses a saved configuration, so bits from its earlier
        // security type don't remain.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = "\"$ssid\"";

        // Comparison ignores case, so "wpa" selects WPA; a type matching no branch leaves only the
        // cleared sets and the quoted SSID.
        if ("OPEN".compareTo(security, true) == 0) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if ("WEP".compareTo(security, true) == 0) {
            config.hiddenSSID = true;
            config.wepKeys[0] = "\"" + pwd + "\"";
            config.allowedAuthAlgorithms
                .set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers
                .set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers
                .set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers
                .set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        } else if ("WPA".compareTo(security, true) == 0) {
            config.preSharedKey = "\"" + pwd + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms
                .set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement
                .set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers
                .set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers
                .set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        } else if ("WPA_EAP".compareTo(security, true) == 0) {
            // Enterprise networks use PEAP with identity and pwd passed unquoted.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X)
            val enterpriseConfig = WifiEnterpriseConfig()
            enterpriseConfig.setIdentity(identity)
            enterpriseConfig.setPassword(pwd)
            enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP)
            config.enterpriseConfig = enterpriseConfig
        }
    }

    /**
     * Collects scan results into one Result per SSID between start and stop, invoking callback
     * only the first time an SSID is seen.
     */
    class Scanner {

        private val mResultMap = HashMap<String, Result>();
        private var callback: ((Result) -> Unit)? = null
        private val mScanObserver: (List<ScanResult>) -> Unit = {
            it.forEach {
                if (it.SSID == null) {
                    return@forEach
                }
                if (it.SSID.length == 0) {
                    return@forEach
                }
                var notify = true
                var result = mResultMap.get(it.SSID);
                if (result == null) {
                    result = Result()
                    // Ids follow first-sighting order: the first new SSID gets 0, the next 1;
                    // start clears the map, so numbering restarts.
                    result!!.id = mResultMap.size
                    mResultMap.put(it.SSID, result!!)
                } else {
                    // Repeat sightings refresh time, bssid, rssi and type silently; when several
                    // access points share an SSID, the last one in the batch wins.
                    notify = false
                }
                result!!.time = System.currentTimeMillis()
                result!!.ssid = it.SSID
                result!!.bssid = it.BSSID
                result!!.rssi = it.level
                // Example: capabilities "[WPA2-EAP-CCMP][ESS]" give WPA_EAP, "[WEP][ESS]" give
                // WEP, "[ESS]" gives OPEN; these names match those setWifiConfiguration accepts,
                // and matching is case-sensitive.
                if (it.capabilities.contains("WPA")) {
                    var type = "WPA"
                    if (it.capabilities.contains("EAP")) {
                        type = "WPA_EAP"
                    }
                    result!!.type = type
                } else if (it.capabilities.contains("WEP")) {
                    result!!.type = "WEP"
                } else {
                    result!!.type = "OPEN"
                }
                if (notify) {
                    LogUtil.i(TAG, result!!.toJSONString())
                    callback?.invoke(result!!)
                }
            }
        }

        fun getCallback(): ((Result) -> Unit)? {
            return callback
        }

        fun setCallback(callback: ((Result) -> Unit)?) {
            this.callback = callback
        }

        fun start() {
            mResultMap.clear();
            mScanObManager.add(mScanObserver)
        }

        fun stop() {
            mScanObManager.remove(mScanObserver);
        }

        /**
         * Linear search over the map values; null when no Result has that id.
         */
        fun getResultById(id: Int): Result? {
            for (item in mResultMap.values) {
                if (item.id == id) {
                    return item;
                }
            }
            return null;
        }

        class Result {

            var id = -1
            var ssid = ""
            var bssid = ""
            var type = ""
            var rssi = 0
            var time: Long = 0

            /**
             * True once more than 10000 ms pass since the last sighting; a fresh Result with time
             * 0 counts as offline.
             */
            val isOffline: Boolean
                get() = System.currentTimeMillis() - time > 10000

            /**
             * bssid and time are left out of the JSON.
             */
            fun toJSONString(): String {
                val json = JSONObject()
                json.put("id", id)
                json.put("ssid", ssid)
                json.put("type", type)
                json.put("rssi", rssi)
                return json.toString()
            }
        }
    }
}
