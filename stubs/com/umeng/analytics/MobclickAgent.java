// Stand-in for Umeng's MobclickAgent (the served jars fail under Robolectric): analytics is a service not rebuilt here, so page reports are dropped.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public enum PageMode { AUTO, MANUAL }

    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
