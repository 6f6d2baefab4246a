/*
 * Billing stand-in for the Alipay SDK's payment task (com.alipay.sdk.app), written for this
 * project. pay hands over a signed order and returns Alipay's result string
 * ("resultStatus={..};memo={..};result={..}", 9000 meaning paid). No payment service exists here:
 * it answers that the user cancelled, so nothing is ever paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Looper;

public class PayTask {

    // The billing answer: unpaid (6001, cancelled by the user). Nothing outside tests changes it.
    private static String result = "resultStatus={6001};memo={用户取消};result={}";

    public PayTask(Activity activity) {
    }

    // Blocks until the payment ends, so it must be called off the main thread.
    public String pay(String orderInfo, boolean showLoading) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("PayTask.pay must not run on the main thread");
        }
        return result;
    }
}
