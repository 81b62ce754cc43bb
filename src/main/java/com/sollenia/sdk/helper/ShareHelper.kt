/*
 * Turns a JSON share request into a Umeng ShareAction and either opens a share board or shares
 * straight to one WeChat target. Every public method first calls buildShareAction, which reports
 * bad parameters to the callback itself and returns null. On null the caller does nothing more.
 * Otherwise it reports success once open() or share() returns, not when the user finishes sharing.
 */
package com.sollenia.sdk.helper

import android.app.Activity
import android.graphics.Color
import com.google.gson.JsonObject
import com.sollenia.sdk.manager.CallbackManager
import com.sollenia.sdk.util.GsonUtil
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.umeng.socialize.shareboard.ShareBoardConfig

object ShareHelper {

    private val TAG = ShareHelper::class.java.simpleName

    /**
     * Supports type "link" (a web page with optional thumbnail) and type "image". The action is
     * only usable when non-null, and every null result has already reported an error for
     * callbackId.
     */
    private fun buildShareAction(activity: Activity, params: JsonObject?, callbackId: Int): ShareAction? {
        var action: ShareAction? = null
        if (params != null) {
            try {
                action = ShareAction(activity)
                when (GsonUtil.getString(params.get("type"))) {
                    "link" -> {
                        // If url is missing, get() gives null and asString throws. A non-string
                        // url also throws. Either way the catch below reports the generic
                        // invalid-params error.
                        val url = params.get("url").asString
                        val title = GsonUtil.getString(params.get("title"))
                        val content = GsonUtil.getString(params.get("content"))
                        val thumb = GsonUtil.getString(params.get("thumb"))
                        // An empty thumb string gives a link with no thumbnail image.
                        val img = if (thumb.isEmpty()) null else UMImage(activity, thumb)
                        val web = UMWeb(url, title, content, img)
                        action.withMedia(web)
                    }
                    "image" -> {
                        val img = UMImage(activity, params.get("url").asString)
                        val subject = GsonUtil.getString(params.get("title"))
                        val text = GsonUtil.getString(params.get("content"))
                        action.withSubject(subject)
                                .withText(text)
                                .withMedia(img)
                    }
                    else -> {
                        CallbackManager.errParamsInvalid(callbackId, "不支持该type")
                        // Reset so callers skip sharing, since the error is already reported here.
                        action = null
                    }
                }
            } catch (e: Exception) {
                // Also covers failures while building ShareAction, UMImage or UMWeb, and drops any
                // partly built action.
                CallbackManager.errParamsInvalid(callbackId)
                action = null
            }
        } else {
            CallbackManager.errParamsInvalid(callbackId)
        }
        return action
    }

    fun picker(activity: Activity, params: JsonObject?, callbackId: Int) {
        val action = buildShareAction(activity, params, callbackId)
        if (action != null) {
            val config = ShareBoardConfig()
            // The colours are ARGB Long literals converted to Int: opaque greys on a white board.
            config.setIndicatorVisibility(false)
                    .setShareboardBackgroundColor(Color.WHITE)
                    .setTitleText("分享至")
                    .setTitleTextColor(0xff666666.toInt())
                    .setCancelButtonText("取消")
                    .setCancelButtonTextColor(0xff999999.toInt())
            // The board offers only the three WeChat targets: chat, moments and favourites.
            action.setDisplayList(SHARE_MEDIA.WEIXIN
                    , SHARE_MEDIA.WEIXIN_CIRCLE
                    , SHARE_MEDIA.WEIXIN_FAVORITE)
                    .open(config)
            CallbackManager.success(callbackId)
        }
    }

    fun wxFriends(activity: Activity, params: JsonObject?, callbackId: Int) {
        val action = buildShareAction(activity, params, callbackId)
        if (action != null) {
            // Shares directly to WeChat chat without showing a board.
            action.setPlatform(SHARE_MEDIA.WEIXIN).share()
            CallbackManager.success(callbackId)
        }
    }

    fun wxTimeline(activity: Activity, params: JsonObject?, callbackId: Int) {
        val action = buildShareAction(activity, params, callbackId)
        if (action != null) {
            action.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).share()
            CallbackManager.success(callbackId)
        }
    }

    fun wxFavorite(activity: Activity, params: JsonObject?, callbackId: Int) {
        val action = buildShareAction(activity, params, callbackId)
        if (action != null) {
            action.setPlatform(SHARE_MEDIA.WEIXIN_FAVORITE).share()
            CallbackManager.success(callbackId)
        }
    }

}
