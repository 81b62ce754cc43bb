// Stand-in for utilcode's VibrateUtils (not served): only the members this app calls.
package com.blankj.utilcode.util;

import android.content.Context;
import android.os.Vibrator;

public final class VibrateUtils {
    @SuppressWarnings("deprecation")
    public static void vibrate(long milliseconds) {
        Vibrator v = (Vibrator) Utils.getApp().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) v.vibrate(milliseconds);
    }
}
