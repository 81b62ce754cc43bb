/*
 * Holds one launch advert's settings as Gson fills them; fields missing from the JSON keep these
 * defaults, so skipping is allowed, no link is assumed and showTime is 0.
 */
package com.dratavia.ideallife.launch;

import com.google.gson.JsonObject;

public class LaunchAdvertsBean {
    int showTime=0;
    String isSkip = "YES";

    String value = "NOURL";
    String imgPath = "";
    String imgMD5 = "";

    int callbackId = -1;
    JsonObject params = null;

    public boolean canSkip(){
        return "YES".equalsIgnoreCase(isSkip);
    }
    public boolean isNoLink(){
        return "NOURL".equalsIgnoreCase(value);
    }
}
