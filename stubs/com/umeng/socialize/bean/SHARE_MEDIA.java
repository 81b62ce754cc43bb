// Stand-in for Umeng share's SHARE_MEDIA (not served): the WeChat platforms this app shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("微信", "friends"), WEIXIN_CIRCLE("微信朋友圈", "timeline"), WEIXIN_FAVORITE("微信收藏", "favorite");

    public final String label;
    /** Value of ShareAction.EXTRA_SCENE in the intent handed to WeChat. */
    public final String scene;

    SHARE_MEDIA(String label, String scene) {
        this.label = label;
        this.scene = scene;
    }
}
