// Stand-in for Alipay's PayTask (the billing service is not rebuilt): payV2 answers unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String[] sAnswer;

    public PayTask(Activity activity) {
    }

    public synchronized Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String[] a = sAnswer != null ? sAnswer : new String[]{"6001", "", "用户取消"};
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", a[0]);
        result.put("result", a[1]);
        result.put("memo", a[2]);
        return result;
    }

    /** For tests only: the answer of later payV2 calls; a null status restores the unpaid answer. */
    public static void setAnswer(String resultStatus, String result, String memo) {
        sAnswer = resultStatus == null ? null : new String[]{resultStatus, result, memo};
    }
}
