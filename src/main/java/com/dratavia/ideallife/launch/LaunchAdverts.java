/*
 * Turns an advert request's JSON parameters into a LaunchAdvertsBean and fills placeholders in its
 * image path from the same parameters. It keeps the callback id and raw parameters for later
 * replies, then posts the bean on the default EventBus for the launch screen to display. Any
 * exception along the way answers the callback as invalid parameters instead.
 */
package com.dratavia.ideallife.launch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sollenia.sdk.manager.CallbackManager;
import com.sollenia.sdk.manager.SandboxManager;

import org.greenrobot.eventbus.EventBus;

public class LaunchAdverts {
    private static final String TAG = "LaunchAdverts";

    private static LaunchAdverts sInstance;

    public static synchronized LaunchAdverts getInstance() {
        if (sInstance == null) {
            sInstance = new LaunchAdverts();
        }
        return sInstance;
    }

    /**
     * 启动广告：解析参数并通过EventBus发给启动页显示
     */
    public void show(JsonObject params, int callbackId) {
        try {
            Gson               gson = new Gson();
            LaunchAdvertsBean bean = gson.fromJson(params, LaunchAdvertsBean.class);
            bean.callbackId = callbackId;
            bean.imgPath = SandboxManager.INSTANCE.fillPlaceHolder(bean.imgPath, params);
            bean.params = params;
            EventBus.getDefault().post(bean);
        } catch (Exception e) {
            CallbackManager.INSTANCE.errParamsInvalid(callbackId, "无效参数");
        }
    }
}
