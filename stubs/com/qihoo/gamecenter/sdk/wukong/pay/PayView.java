// Stand-in for the 360 pay screen's callback types, the ones the pay-channel handlers call.
package com.qihoo.gamecenter.sdk.wukong.pay;

public class PayView {
    public enum PayResultType {
        ORDER_FAILURE, FAILURE, LOCAL_SUCCESS
    }

    public interface PayCallback {
        void onStart();

        void onProgress(boolean show, String message);

        void onResult(PayResultType type, String tradeNo, String message);
    }
}
