// Stand-in for JPush's JPushMessageReceiver (not served): turns JPushInterface's broadcasts into the callbacks this app overrides.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import static cn.jpush.android.api.JPushInterface.*;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = String.valueOf(intent.getAction());
        // Only connection, custom message, notification arrive or open, and alias broadcasts are
        // dispatched here. The command, tag, mobile-number, dismiss and multi-action callbacks are
        // never called, whereas JPush invokes them for its own events.
        switch (action) {
            case ACTION_CONNECTION:
                String id = intent.getStringExtra(EXTRA_REGISTRATION_ID);
                if (id != null) onRegister(context, id);
                onConnected(context, intent.getBooleanExtra(EXTRA_CONNECTED, false));
                break;
            case ACTION_MESSAGE_RECEIVED:
                CustomMessage m = new CustomMessage();
                m.messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);
                m.title = intent.getStringExtra(EXTRA_TITLE);
                m.message = intent.getStringExtra(EXTRA_MESSAGE);
                m.contentType = intent.getStringExtra(EXTRA_CONTENT_TYPE);
                m.extra = intent.getStringExtra(EXTRA_EXTRA);
                onMessage(context, m);
                break;
            case ACTION_NOTIFICATION_RECEIVED:
            case ACTION_NOTIFICATION_OPENED:
                NotificationMessage n = new NotificationMessage();
                n.msgId = intent.getStringExtra(EXTRA_MESSAGE_ID);
                n.notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
                n.notificationTitle = intent.getStringExtra(EXTRA_TITLE);
                n.notificationContent = intent.getStringExtra(EXTRA_MESSAGE);
                n.notificationExtras = intent.getStringExtra(EXTRA_EXTRA);
                if (action.equals(ACTION_NOTIFICATION_OPENED)) onNotifyMessageOpened(context, n);
                else onNotifyMessageArrived(context, n);
                break;
            case ACTION_ALIAS:
                JPushMessage r = new JPushMessage();
                r.alias = intent.getStringExtra(EXTRA_ALIAS);
                r.sequence = intent.getIntExtra(EXTRA_SEQUENCE, 0);
                r.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
                onAliasOperatorResult(context, r);
                break;
        }
    }

    public void onRegister(Context context, String registrationId) {}

    public void onConnected(Context context, boolean connected) {}

    public void onMessage(Context context, CustomMessage message) {}

    public void onCommandResult(Context context, CmdMessage message) {}

    public void onAliasOperatorResult(Context context, JPushMessage message) {}

    public void onCheckTagOperatorResult(Context context, JPushMessage message) {}

    public void onMobileNumberOperatorResult(Context context, JPushMessage message) {}

    public void onTagOperatorResult(Context context, JPushMessage message) {}

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {}

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {}

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {}

    public void onMultiActionClicked(Context context, Intent intent) {}
}
