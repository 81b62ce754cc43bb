// Stand-in for utilcode's ToastUtils (not served): only the members this app calls.
package com.blankj.utilcode.util;

import android.widget.Toast;

public final class ToastUtils {
    public static void showShort(CharSequence text) {
        Utils.runOnUiThread(() -> Toast.makeText(Utils.getApp(), text, Toast.LENGTH_SHORT).show());
    }
}
