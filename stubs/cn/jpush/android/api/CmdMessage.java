// Stand-in for JPush's CmdMessage (not served): only a parameter type of the receiver callback this app overrides.
package cn.jpush.android.api;

public class CmdMessage {
}
