// Stand-in for Umeng share's ShareAction (not served): only the members this app calls; hands the share to the WeChat app.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;

public class ShareAction {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    /** friends, timeline or favorite (SHARE_MEDIA.scene). */
    public static final String EXTRA_SCENE = "com.umeng.socialize.SCENE";
    /** The link's thumb image URL. */
    public static final String EXTRA_THUMB = "com.umeng.socialize.THUMB";

    private final Activity activity;
    private SHARE_MEDIA platform;
    private SHARE_MEDIA[] displayList = {};
    private String subject = "", text = "";
    private UMWeb web;
    private UMImage image;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction withSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList = list;
        return this;
    }

    /** Link: subject = title, text = content and url, EXTRA_THUMB; image: EXTRA_STREAM = its url, subject and text. */
    public void share() {
        // A plain ACTION_SEND intent goes to the WeChat package, without the keys set in
        // PlatformConfig; Umeng shares through WeChat's SDK.
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE).putExtra(EXTRA_SCENE, platform.scene);
        if (web != null) {
            intent.setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, web.title)
                    .putExtra(Intent.EXTRA_TEXT, web.description.isEmpty() ? web.url : web.description + "\n" + web.url);
            if (web.thumb != null) intent.putExtra(EXTRA_THUMB, web.thumb.url);
        } else if (image != null) {
            intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(image.url))
                    .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No WeChat app: nothing is shared.
        }
    }

    /**
     * A plain AlertDialog of labels is shown instead of Umeng's share board, and of config only
     * the title and cancel text are used.
     */
    public void open(ShareBoardConfig config) {
        String[] names = new String[displayList.length];
        for (int i = 0; i < names.length; i++) names[i] = displayList[i].label;
        new AlertDialog.Builder(activity)
                .setTitle(config.titleText)
                .setItems(names, (dialog, which) -> setPlatform(displayList[which]).share())
                .setNegativeButton(config.cancelButtonText, null)
                .show();
    }
}
