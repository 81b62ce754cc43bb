// Stand-in for Umeng's UMConfigure: the served common 2.0.0 jar fails bytecode verification under Robolectric; analytics is a service not rebuilt here.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
