// Stand-in for JPush's CustomMessage (not served): a pushed in-app message, fields as the page receives them.
package cn.jpush.android.api;

public class CustomMessage {
    public String messageId, title, message, contentType, extra;
}
