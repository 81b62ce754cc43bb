// Stand-in for JPush's JPushInterface (not served): push is not rebuilt; answers arrive as broadcasts to the app's JPushMessageReceiver.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class JPushInterface {
    /** Extras: EXTRA_REGISTRATION_ID (optional), EXTRA_CONNECTED. */
    public static final String ACTION_CONNECTION = "cn.jpush.android.intent.CONNECTION";
    /** Extras: EXTRA_MESSAGE_ID, EXTRA_TITLE, EXTRA_MESSAGE, EXTRA_CONTENT_TYPE, EXTRA_EXTRA. */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    /** Extras: EXTRA_MESSAGE_ID, EXTRA_NOTIFICATION_ID, EXTRA_TITLE, EXTRA_MESSAGE, EXTRA_EXTRA. */
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    /** Extras: EXTRA_ALIAS, EXTRA_SEQUENCE, EXTRA_ERROR_CODE. */
    public static final String ACTION_ALIAS = "cn.jpush.android.intent.ALIAS";

    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_CONNECTED = "cn.jpush.android.CONNECTED";
    public static final String EXTRA_MESSAGE_ID = "cn.jpush.android.MESSAGE_ID";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_ALIAS = "cn.jpush.android.ALIAS";
    public static final String EXTRA_SEQUENCE = "cn.jpush.android.SEQUENCE";
    public static final String EXTRA_ERROR_CODE = "cn.jpush.android.ERROR_CODE";

    private static final String registrationId = UUID.randomUUID().toString().replace("-", "");

    public static void setDebugMode(boolean enable) {
    }

    public static void init(Context context) {
        // Broadcasts a connection with a random per-process registration ID at once, while JPush
        // registers with its servers and gets the ID from them.
        send(context, new Intent(ACTION_CONNECTION).putExtra(EXTRA_REGISTRATION_ID, registrationId).putExtra(EXTRA_CONNECTED, true));
    }

    public static void setAlias(Context context, int sequence, String alias) {
        // Always reports error code 0 without any server call, while JPush reports the real
        // outcome of the alias operation.
        send(context, new Intent(ACTION_ALIAS).putExtra(EXTRA_ALIAS, alias).putExtra(EXTRA_SEQUENCE, sequence).putExtra(EXTRA_ERROR_CODE, 0));
    }

    public static void deleteAlias(Context context, int sequence) {
        setAlias(context, sequence, "");
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
