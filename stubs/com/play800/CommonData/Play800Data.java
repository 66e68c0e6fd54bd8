// Stand-in for the Play800 data SDK (a reporting service that is not rebuilt here):
// each report is written as one log line, tag Play800, with the values it got.
package com.play800.CommonData;

import android.content.Context;
import android.util.Log;

public class Play800Data {
    private static final String TAG = "Play800";
    private static final Play800Data instance = new Play800Data();

    public static Play800Data getInstance() {
        return instance;
    }

    public void ActivateSDK(Context context, InitDataInfo info) {
        Log.i(TAG, "ActivateSDK " + info.values);
    }

    public void LoginSDK(LoginInfo info) {
        Log.i(TAG, "LoginSDK " + info.values);
    }

    public void PaySDK(PayInfo info) {
        Log.i(TAG, "PaySDK " + info.values);
    }

    public void PayHandle(String orderId, String incomeGold, String freeGold, String channel) {
        Log.i(TAG, "PayHandle order_id=" + orderId + ", income_gold=" + incomeGold
                + ", free_gold=" + freeGold + ", channel=" + channel);
    }
}
