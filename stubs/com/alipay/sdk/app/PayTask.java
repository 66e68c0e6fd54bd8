// Stand-in for the Alipay SDK (a billing service that is not rebuilt here): the payment is not made,
// so pay answers resultStatus 6001. Only a test may set another status, with setResultStatus:
// 9000 answers a paid result for the order, an empty status an empty answer, others an empty result.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * Returns at once, with no payment screen; the Alipay SDK's pay blocks until the user
     * finishes.
     */
    public String pay(String orderInfo) {
        if (resultStatus.isEmpty()) {
            return "";
        }
        String result = "9000".equals(resultStatus) ? orderInfo + "&success=\"true\"" : "";
        String memo = "6001".equals(resultStatus) ? "用户中途取消" : "";
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }

    /** Test hook: the status of the next answers; null restores 6001. */
    public static void setResultStatus(String status) {
        resultStatus = status == null ? "6001" : status;
    }
}
