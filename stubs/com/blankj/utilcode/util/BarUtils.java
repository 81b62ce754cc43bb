// Stand-in for utilcode's BarUtils (not served): only the members this app calls.
package com.blankj.utilcode.util;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

public final class BarUtils {
    public static void addMarginTopEqualStatusBarHeight(View view) {
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        Resources res = view.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // Adds the height again on every call, while utilcode adds it only once per view.
        lp.topMargin += id == 0 ? 0 : res.getDimensionPixelSize(id);
        view.setLayoutParams(lp);
    }
}
