/*
 * Runs a WeChat payment through the IAppPay SDK. pay asks PayOrderRequester for an order on the
 * "weixin" channel, stores its trade number and passes the result to onOrderReady. When the order
 * status is "S", onOrderReady starts IAppPay with a transid parameter string and
 * payResultCallback. The SDK then calls onPayResult, which sorts the result code into signed
 * success, in-progress or failure. A success counts only if its signed payload verifies with RSA
 * against the embedded public key. The activity, callback, tradeNo and isPaying fields set here
 * are shared by all these stages.
 */
package com.qihoo.gamecenter.sdk.wukong.pay.channel;

import android.app.Activity;
import android.text.TextUtils;

import com.iapppay.interfaces.callback.IPayResultCallback;
import com.iapppay.sdk.main.IAppPay;
import com.iapppay.utils.RSAHelper;
import com.qihoo.gamecenter.sdk.common.stat.StatMessageBuilder;
import com.qihoo.gamecenter.sdk.common.utils.ToastUtils;
import com.qihoo.gamecenter.sdk.wukong.log.WukongLogger;
import com.qihoo.gamecenter.sdk.wukong.pay.PayView;
import com.qihoo.gamecenter.sdk.wukong.pay.order.PayOrderRequester;
import com.qihoo.stat.QHStatDo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

public class WeixinPayHandler {
    private Activity activity;
    private PayView.PayCallback payCallback;

    /**
     * Checked first by onOrderReady, which returns at once while it is true.
     */
    boolean isPaying = false;
    /**
     * Trade number of the order. It is returned with success and in-progress results, and whether
     * it is empty chooses ORDER_FAILURE over FAILURE.
     */
    String tradeNo = null;

    /**
     * Stores the activity and callback for later stages. A failed order only shows a toast and
     * logs a stat event, with no onResult call.
     */
    public void pay(final Activity activity, String parameter, String amount, PayView.PayCallback callback) {
        this.activity = activity;
        this.payCallback = callback;
        this.payCallback.onStart();

        PayOrderRequester.request(activity, parameter, amount, "weixin", new PayOrderRequester.OrderCallback() {
            @Override
            public void onOrderReady(PayOrderRequester.OrderResult orderResult) {
                payCallback.onProgress(true, "");
                if (!orderResult.isSuccess()) {
                    ToastUtils.showToast(activity, orderResult.getErrorCode() + ", " + orderResult.getErrorMessage());
                    QHStatDo.event("360sdk_wukong_wxpay_fail", StatMessageBuilder.build(orderResult.getErrorMessage()));
                } else {
                    tradeNo = orderResult.getTradeNo();
                    WeixinPayHandler.this.onOrderReady(orderResult);
                }

            }
        });
    }

    public void onOrderReady(PayOrderRequester.OrderResult orderResult) {
        if (isPaying) return;

        if (orderResult==null) {
            //此等情况是下单没有成功，所以订单号置空处理
            payCallback.onResult(PayView.PayResultType.ORDER_FAILURE, "", "下单失败，请重新尝试");
            QHStatDo.event("360sdk_wukong_wxpay_fail", StatMessageBuilder.build("下单失败"));
            return;
        }

        // If the order has no WeChat order info, FAILURE is reported with the order's failure
        // message.
        PayOrderRequester.WeixinOrderInfo orderPayInfo = orderResult.getWeixinOrderInfo();
        if (orderPayInfo==null) {
            payCallback.onResult(PayView.PayResultType.FAILURE, "", orderResult.getFailureMessage());
            QHStatDo.event("360sdk_wukong_wxpay_fail", StatMessageBuilder.build(orderResult.getFailureMessage()));
            return;
        }

        // Only status "S" allows payment; any other status is reported as an order failure in the
        // else branch.
        if ("S".equals(orderPayInfo.getStatus())) {
            WukongLogger.log("WeixinPay", "调用微信支付");
            String transid = orderPayInfo.getTransId();
            String extra = orderPayInfo.getExtra();
            String channel = orderPayInfo.getChannel();

            // The SDK receives the transaction id and app id as a query-style string.
            String params = "transid=" + transid + "&appid=YOUR_IAPPPAY_APP_ID";
            // An empty channel and IPAY_WEIXIN both start IAppPay, and HEEPAY_WEIXIN is reported
            // as unsupported. Any other channel value returns without starting a payment or
            // calling onResult.
            if (!TextUtils.isEmpty(channel)) {
                if (channel.equals("IPAY_WEIXIN")) {
                    IAppPay.startPay(activity, params, payResultCallback, 403);
                } else if (channel.equals("HEEPAY_WEIXIN")) {
                    payCallback.onResult(PayView.PayResultType.FAILURE, tradeNo, "暂不支持其他通道支付");
                }
            } else {
                IAppPay.startPay(activity, params, payResultCallback, 403);
            }
        } else {
            // With a trade number, the message is the order's error message; without one,
            // ORDER_FAILURE is reported with the retry message.
            payCallback.onResult(TextUtils.isEmpty(tradeNo) ? PayView.PayResultType.ORDER_FAILURE : PayView.PayResultType.FAILURE, "", TextUtils.isEmpty(tradeNo) ? "下单失败，请重新尝试" : orderResult.getErrorMessage());
            QHStatDo.event("360sdk_wukong_wxpay_fail", StatMessageBuilder.build(TextUtils.isEmpty(tradeNo) ? "下单失败，请重新尝试" : orderResult.getErrorMessage()));
        }
    }

    /**
     * The IAppPay SDK calls this with the payment outcome. Code 0 carries a signed payload that
     * must verify, 4 is reported as LOCAL_SUCCESS with "in progress", and any other code is a
     * failure carrying the SDK's resultInfo.
     */
    IPayResultCallback payResultCallback = new IPayResultCallback()
    {
        @Override
        public void onPayResult(int resultCode, String signvalue, String resultInfo)
        {
            switch(resultCode)
            {
                case 0:
                    handleSignedResult(signvalue);
                    break;
                case 4:
                    if (payCallback != null) {
                        payCallback.onResult(PayView.PayResultType.LOCAL_SUCCESS, tradeNo, "支付进行中");
                    }
                    break;
                default:
                    reportFailure(resultCode, resultInfo);
            }
            // Logged after handling, for every result code.
            WukongLogger.log("WeixinPay", "requestCode:" + resultCode + ",signvalue:" + signvalue +",resultInfo:" + resultInfo);

        }

        private void reportFailure(int resultCode, String resultInfo) {
            WukongLogger.log("WeixinPay", "failure pay, callback cp errorinfo : " + resultCode + "," + resultInfo);

            // The stat event is sent only when a callback is present.
            if (payCallback != null) {
                payCallback.onResult(PayView.PayResultType.FAILURE, "", resultInfo);
                QHStatDo.event("360sdk_wukong_wxpay_fail", StatMessageBuilder.build(resultInfo));
            }
        }
        private void handleSignedResult(String signvalue) {
            WukongLogger.log("WeixinPay", "sign = " + signvalue);

            // A success code that comes without a signed payload is treated as a failure.
            if (TextUtils.isEmpty(signvalue)) {
                WukongLogger.log("WeixinPay", "pay success,but it's signValue is null");
                if (payCallback != null) {
                    payCallback.onResult(PayView.PayResultType.FAILURE, "", "支付失败，请稍后重试");
                    QHStatDo.event("360sdk_wukong_wxpay_fail", StatMessageBuilder.build("没有签名"));
                }
                return;
            }

            boolean result = false;

            // Any exception from parsing or verifying, such as a payload missing its markers,
            // leaves result false, so failure is reported.
            try {
                result = verifySignature(signvalue);
            } catch(Exception e) {
                WukongLogger.log("WeixinPay", "verify sign exception:" + e);
            }

            if (result) {
                //成功
                if (payCallback != null) {
                    payCallback.onResult(PayView.PayResultType.LOCAL_SUCCESS, tradeNo, "");
                    QHStatDo.event("360sdk_wukong_wxpay_success", null);
                }
            } else {
                //失败
                if (payCallback != null) {
                    payCallback.onResult(PayView.PayResultType.FAILURE, "", "支付失败，请稍后重试");
                    QHStatDo.event("360sdk_wukong_wxpay_fail", StatMessageBuilder.build("pay success,sign error"));
                }
            }
        }

        // Expects signvalue in the form transdata=<data>&sign=<sig>&signtype=<type>, in that
        // order. Example: transdata=abc&sign=xyz&signtype=RSA gives "&sign=" at 13 and
        // "&signtype=" at 22, so the data is abc, the sign is xyz and the type is RSA.
        private boolean verifySignature(String signvalue) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException{
            boolean result = true;
            int index = signvalue.indexOf("&sign=");
            String transData = signvalue.substring("transdata=".length(), index);//得到签名部分前面的明文
            // Both the data and the signature are URL-decoded before verification, so
            // RSAHelper.verify sees them in decoded form.
            transData = URLDecoder.decode(transData);//URL解码
            int signTypeIndex = signvalue.indexOf("&signtype=");
            //服务端对支付结果签名后的值
            String sign = signvalue.substring(index + "&sign=".length(), signTypeIndex);
            sign = URLDecoder.decode(sign);
            //签名类型，目前支持RSA
            String signType = signvalue.substring(signTypeIndex + "&signtype=".length());
            //签名类型须为RSA，且签名须能用明文和公钥验证通过
            if(!signType.equals("RSA") || !RSAHelper.verify(transData, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCk/d5/LVLLX//7bd/sQmPnmqKhBGrMivsxeuZ6K2La2/bQXB+3nxQ4JCS1uYfhyxEhaP/ZLoJHK+x9mjY/l//T8sSqiD4eoHJ91GweZrzKMXd2t0hd/cCVc0inH0VQzArkke95dDNU2tZ9Q2SiOpm5AjzS7706GBXdnTeQ7vhw8QIDAQAB", sign)){
                WukongLogger.log("WeixinPay", "wrong type");
                result = false;
            }
            return result;
        }
    };
}
