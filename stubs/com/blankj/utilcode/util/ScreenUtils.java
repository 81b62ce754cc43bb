// Stand-in for utilcode's ScreenUtils (not served): only the members this app calls.
package com.blankj.utilcode.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

@SuppressWarnings("deprecation")
public final class ScreenUtils {
    // real: the whole display, system bars included; otherwise the area available to the app.
    private static Point size(boolean real) {
        Display d = ((WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point p = new Point();
        if (real) d.getRealSize(p);
        else d.getSize(p);
        return p;
    }

    public static int getScreenWidth() {
        return size(true).x;
    }

    public static int getScreenHeight() {
        return size(true).y;
    }

    public static int getAppScreenWidth() {
        return size(false).x;
    }

    public static int getAppScreenHeight() {
        return size(false).y;
    }
}
