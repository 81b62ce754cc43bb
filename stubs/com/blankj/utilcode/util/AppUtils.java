// Stand-in for utilcode's AppUtils (not served): only the members this app calls.
package com.blankj.utilcode.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AppUtils {
    private static final Map<Object, Utils.OnAppStatusChangedListener> LISTENERS = new LinkedHashMap<>();
    private static Application sWatched;
    private static int sStarted;

    public static void registerAppStatusChangedListener(Object key, Utils.OnAppStatusChangedListener listener) {
        Application app = Utils.getApp();
        if (app != sWatched) {
            sWatched = app;
            LISTENERS.clear(); // drop those of an earlier Application (a previous test)
            sStarted = 0;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityStarted(Activity a) {
                    if (sStarted++ == 0) dispatch(true);
                }

                @Override public void onActivityStopped(Activity a) {
                    if (sStarted > 0 && --sStarted == 0) dispatch(false);
                }

                @Override public void onActivityCreated(Activity a, Bundle b) {}
                @Override public void onActivityResumed(Activity a) {}
                @Override public void onActivityPaused(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                @Override public void onActivityDestroyed(Activity a) {}
            });
        }
        LISTENERS.put(key, listener);
    }

    public static void unregisterAppStatusChangedListener(Object key) {
        LISTENERS.remove(key);
    }

    private static void dispatch(boolean foreground) {
        for (Utils.OnAppStatusChangedListener l : new ArrayList<>(LISTENERS.values())) {
            if (foreground) l.onForeground();
            else l.onBackground();
        }
    }

    public static void installApp(File file) {
        // Uses a file: Uri, while utilcode's installApp passes a content Uri from its FileProvider
        // on Android 7 and above and grants read permission.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utils.getApp().startActivity(intent);
    }
}
