// Stand-in for the iapppay SDK (a billing service that is not rebuilt here): the payment is not made,
// so startPay answers code 2, no sign and a message, on the main thread. Only a test may set
// another answer, with setResult.
package com.iapppay.sdk.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.iapppay.interfaces.callback.IPayResultCallback;

public class IAppPay {
    private static int resultCode = 2;
    private static String signvalue = null;
    private static String resultInfo = "未支付";

    /**
     * The activity is not used here, whereas the iapppay SDK shows its payment screen over it;
     * payType only reaches the log.
     */
    public static void startPay(Activity activity, String params, final IPayResultCallback callback, int payType) {
        Log.i("IAppPay", "startPay " + params + " payType=" + payType);
        final int code = resultCode;
        final String sign = signvalue;
        final String info = resultInfo;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(code, sign, info);
            }
        });
    }

    /** Test hook: the next answers of startPay. */
    public static void setResult(int code, String sign, String info) {
        resultCode = code;
        signvalue = sign;
        resultInfo = info;
    }
}
