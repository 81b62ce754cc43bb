// Stand-in for utilcode's NetworkUtils (not served): only the members this app calls.
package com.blankj.utilcode.util;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import static android.telephony.TelephonyManager.*;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class NetworkUtils {
    public enum NetworkType {
        NETWORK_ETHERNET, NETWORK_WIFI, NETWORK_4G, NETWORK_3G, NETWORK_2G, NETWORK_UNKNOWN, NETWORK_NO
    }

    public interface OnNetworkStatusChangedListener {
        void onDisconnected();
        void onConnected(NetworkType networkType);
    }

    private static final Set<OnNetworkStatusChangedListener> LISTENERS = new LinkedHashSet<>();
    private static Application sWatched;

    @SuppressWarnings("deprecation")
    public static NetworkType getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return NetworkType.NETWORK_NO;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET: return NetworkType.NETWORK_ETHERNET;
            case ConnectivityManager.TYPE_WIFI: return NetworkType.NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE: break;
            default: return NetworkType.NETWORK_UNKNOWN;
        }
        switch (info.getSubtype()) {
            case NETWORK_TYPE_GSM: case NETWORK_TYPE_GPRS: case NETWORK_TYPE_CDMA:
            case NETWORK_TYPE_EDGE: case NETWORK_TYPE_1xRTT: case NETWORK_TYPE_IDEN:
                return NetworkType.NETWORK_2G;
            case NETWORK_TYPE_LTE: case NETWORK_TYPE_IWLAN: case 19: // 19: LTE_CA (hidden)
                return NetworkType.NETWORK_4G;
            case NETWORK_TYPE_UNKNOWN: case NETWORK_TYPE_NR:
                return NetworkType.NETWORK_UNKNOWN;
            default: // UMTS, EVDO, HSPA family, EHRPD, TD-SCDMA
                return NetworkType.NETWORK_3G;
        }
    }

    @SuppressWarnings("deprecation")
    public static void registerNetworkStatusChangedListener(OnNetworkStatusChangedListener listener) {
        Application app = Utils.getApp();
        if (app != sWatched) {
            sWatched = app;
            LISTENERS.clear(); // drop those of an earlier Application (a previous test)
            BroadcastReceiver receiver = new BroadcastReceiver() {
                // Every connectivity broadcast notifies the listeners at once, even when the type
                // has not changed; utilcode waits about a second on the main thread and notifies
                // only when the network type differs from the last one it saw.
                @Override public void onReceive(Context context, Intent intent) {
                    NetworkType type = getNetworkType();
                    for (OnNetworkStatusChangedListener l : new ArrayList<>(LISTENERS)) {
                        if (type == NetworkType.NETWORK_NO) l.onDisconnected();
                        else l.onConnected(type);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else app.registerReceiver(receiver, filter);
        }
        LISTENERS.add(listener);
    }

    // Reachability of host (1 s timeout) checked off the main thread; the result is delivered on it.
    public static void isAvailableByPingAsync(String host, Utils.Callback<Boolean> callback) {
        new Thread(() -> {
            boolean ok = reachable(host);
            Utils.runOnUiThread(() -> callback.onCall(ok));
        }).start();
    }

    /**
     * A null or empty host resolves to the loopback address here, so this device is checked;
     * utilcode runs a shell ping and uses its own default address for an empty host.
     */
    private static boolean reachable(String host) {
        try {
            return InetAddress.getByName(host).isReachable(1000);
        } catch (Exception e) {
            return false;
        }
    }
}
