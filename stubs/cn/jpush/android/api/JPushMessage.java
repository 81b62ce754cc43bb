// Stand-in for JPush's JPushMessage (not served): the alias operation result this app reads.
package cn.jpush.android.api;

public class JPushMessage {
    public String alias;
    public int errorCode, sequence;
}
