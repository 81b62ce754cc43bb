// Stand-in for JPush's NotificationMessage (not served): a pushed notification, fields as the page receives them.
package cn.jpush.android.api;

public class NotificationMessage {
    public String msgId, notificationTitle, notificationContent, notificationExtras;
    public int notificationId;
}
