// Stand-in for Tencent QQ connect's Tencent (not served): sign-in is not rebuilt; login asks the QQ app and reads its result intent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";
    /** Request extras. */
    public static final String EXTRA_APP_ID = "client_id", EXTRA_SCOPE = "scope";
    /** Result extras: openid + access_token on RESULT_OK, or error (message) with error_code and error_detail. */
    public static final String EXTRA_OPENID = "openid", EXTRA_ACCESS_TOKEN = "access_token",
            EXTRA_ERROR = "error", EXTRA_ERROR_CODE = "error_code", EXTRA_ERROR_DETAIL = "error_detail";

    /** The listener of the login in progress; its result goes to it rather than to onActivityResultData's. */
    private static IUiListener sLoginListener;
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /**
     * The context argument goes unused here, and each call builds a new instance, while the real
     * SDK keeps the context and reuses one shared instance for the same app ID.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int loginServerSide(Activity activity, String scope, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            sLoginListener = listener;
            activity.startActivityForResult(new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE)
                    .putExtra(EXTRA_APP_ID, appId).putExtra(EXTRA_SCOPE, scope), REQUEST_LOGIN);
            return 0;
        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            sLoginListener = null;
            listener.onError(new UiError(-1, "QQ not installed", null));
            return -1;
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        IUiListener l = listener;
        if (requestCode == REQUEST_LOGIN && sLoginListener != null) {
            l = sLoginListener;
            sLoginListener = null;
        }
        if (l == null) return false;
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            l.onError(new UiError(data.getIntExtra(EXTRA_ERROR_CODE, -1), data.getStringExtra(EXTRA_ERROR), data.getStringExtra(EXTRA_ERROR_DETAIL)));
        } else if (data == null || resultCode != Activity.RESULT_OK) {
            l.onCancel();
        } else {
            Map<String, Object> result = new HashMap<>();
            for (String key : new String[]{EXTRA_OPENID, EXTRA_ACCESS_TOKEN}) {
                if (data.getStringExtra(key) != null) result.put(key, data.getStringExtra(key));
            }
            l.onComplete(new JSONObject(result));
        }
        return true;
    }
}
