/*
 * Runs an Alipay payment and reports its outcome to an IPayView. goToAliPay calls the SDK's
 * blocking payV2 on a new thread, then posts the returned result map to a Handler. The Handler's
 * handleMessage reads resultStatus on the Handler's thread and picks a view callback or shows a
 * toast. It then dismisses the dialog if one is set.
 */
package com.dratavia.ideallife.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dratavia.ideallife.pay.payentity.PayResult;

import java.util.Map;

public class PayImpl implements IPayInterface {

    private IPayView iPayView;
    private Dialog mDialog;
    private static final int SDK_PAY_FLAG = 1;
    private static final int CANCEL_DIALOG = 2;
    private Activity mActivity;

    public PayImpl(Activity activity, IPayView iPayView){
        this.iPayView = iPayView;
        this.mActivity = activity;
    }

    public void cancelDialog(){
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    payResult.getResult();
                    // The status is compared as a string; a null status or map entry matches none
                    // of the branches and falls through to the toast.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Per the note above, success here only ends the client flow; the server's
                        // asynchronous notice is the result to rely on.
                        iPayView.onPaySuccess();
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        // 判断resultStatus 为6001则代表用户取消支付
                        iPayView.onPayFail();
                    } else if (TextUtils.equals(resultStatus, "5000")) {
                        // Status 5000 is also reported through onPayFail; any status not listed
                        // shows a toast and calls neither callback.
                        iPayView.onPayFail();
                    } else {
                        // 其他值就可以判断为支付失败
                        Toast.makeText(mActivity, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    // Runs after every status branch, including the toast-only one.
                    cancelDialog();
                    break;
                }
                case CANCEL_DIALOG:
                    cancelDialog();
                    break;
                default:
                    break;
            }
        }
    };

    public void goToAliPay(String orderInfo){
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the payment UI finishes, which is why it runs on payThread
                // rather than the caller's thread.
                PayTask alipay = new PayTask(mActivity);
                Map<String,String> result = alipay.payV2(orderInfo,true);
                if (result == null){
                    Log.i("msp1","kong");
                }

                Log.i("msp",result.toString());
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // Hands the raw result map back to mHandler, so the status is read on the
                // Handler's thread and not the worker's.
                mHandler.sendMessage(msg);

            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


}
