// Stand-in for the 360 order service that the pay-channel handlers place their order with.
// An amount that is not a whole number above 0 is refused; else the order gets a fresh trade number
// and, for "zfb", an Alipay order string, for "weixin", an iapppay transaction on channel IPAY_WEIXIN.
// It answers on the main thread, as the service's reply would arrive.
package com.qihoo.gamecenter.sdk.wukong.pay.order;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PayOrderRequester {
    private static int sequence = 0;

    public interface OrderCallback {
        void onOrderReady(OrderResult orderResult);
    }

    public static void request(Context context, String parameter, String amount, String payType, final OrderCallback callback) {
        final OrderResult result = order(parameter, amount, payType);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onOrderReady(result);
            }
        });
    }

    private static OrderResult order(String parameter, String amount, String payType) {
        int value;
        try {
            value = Integer.parseInt(amount);
        } catch (NumberFormatException e) {
            value = 0;
        }
        if (value <= 0) {
            return new OrderResult(false, 4001, "金额不正确:" + amount, null, null, null);
        }
        String tradeNo = System.currentTimeMillis() + "" + (++sequence);
        if ("zfb".equals(payType)) {
            String orderInfo = "out_trade_no=\"" + tradeNo + "\"&total_fee=\"" + value + "\"&body=\"" + parameter + "\"";
            return new OrderResult(true, 0, "", tradeNo, new OrderPayInfo("success", orderInfo), null);
        }
        return new OrderResult(true, 0, "", tradeNo, null, new WeixinOrderInfo("S", tradeNo, parameter, "IPAY_WEIXIN"));
    }

    public static class OrderResult {
        private final boolean success;
        private final int errorCode;
        private final String errorMessage;
        private final String tradeNo;
        private final OrderPayInfo orderPayInfo;
        private final WeixinOrderInfo weixinOrderInfo;

        public OrderResult(boolean success, int errorCode, String errorMessage, String tradeNo,
                           OrderPayInfo orderPayInfo, WeixinOrderInfo weixinOrderInfo) {
            this.success = success;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.tradeNo = tradeNo;
            this.orderPayInfo = orderPayInfo;
            this.weixinOrderInfo = weixinOrderInfo;
        }

        public boolean isSuccess() {
            return success;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getFailureMessage() {
            return errorMessage;
        }

        public String getTradeNo() {
            return tradeNo;
        }

        public OrderPayInfo getOrderPayInfo() {
            return orderPayInfo;
        }

        public WeixinOrderInfo getWeixinOrderInfo() {
            return weixinOrderInfo;
        }
    }

    public static class OrderPayInfo {
        private final String status;
        private final String payInfo;

        public OrderPayInfo(String status, String payInfo) {
            this.status = status;
            this.payInfo = payInfo;
        }

        public String getStatus() {
            return status;
        }

        public String getPayInfo() {
            return payInfo;
        }
    }

    public static class WeixinOrderInfo {
        private final String status;
        private final String transId;
        private final String extra;
        private final String channel;

        public WeixinOrderInfo(String status, String transId, String extra, String channel) {
            this.status = status;
            this.transId = transId;
            this.extra = extra;
            this.channel = channel;
        }

        public String getStatus() {
            return status;
        }

        public String getTransId() {
            return transId;
        }

        public String getExtra() {
            return extra;
        }

        public String getChannel() {
            return channel;
        }
    }
}
