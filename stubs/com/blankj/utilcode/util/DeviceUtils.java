// Stand-in for utilcode's DeviceUtils (not served): only the members this app calls.
package com.blankj.utilcode.util;

import android.provider.Settings;

public final class DeviceUtils {
    public static String getAndroidID() {
        String id = Settings.Secure.getString(Utils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
