// Stand-in for the payment service (Alipay) SDK (no registry serves it, and no payment can be made here):
// every order answers unpaid (resultStatus 6001), except after a test's own call to PayTask.setPaid(true) (9000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static boolean paid = false;

    /** Only tests call this. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * The activity is ignored; the real PayTask shows its payment page over it.
     */
    public PayTask(Activity activity) {
    }

    /** Answers "resultStatus={9000};memo={};result={orderInfo}" when paid, resultStatus 6001 when not. */
    public String pay(String orderInfo) {
        return paid ? "resultStatus={9000};memo={};result={" + orderInfo + "}" : "resultStatus={6001};memo={};result={}";
    }
}
