/*
 * Runs an Alipay payment in three stages. pay2 asks PayOrderRequester for an order on the "zfb"
 * channel, and only a successful order goes on to onOrderReady. onOrderReady checks the order and
 * calls PayTask.pay on a background thread, because that call blocks until Alipay returns a result
 * string. The thread posts that string to resultHandler, which parses the resultStatus and success
 * fields and reports the outcome through the PayCallback stored by pay2. The isPaying flag and
 * tradeNo are shared across the stages, so pay2 must run first.
 */
package com.qihoo.gamecenter.sdk.wukong.pay.channel;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.qihoo.gamecenter.sdk.common.stat.StatMessageBuilder;
import com.qihoo.gamecenter.sdk.common.utils.ToastUtils;
import com.qihoo.gamecenter.sdk.wukong.log.WukongLogger;
import com.qihoo.gamecenter.sdk.wukong.pay.PayView;
import com.qihoo.gamecenter.sdk.wukong.pay.order.PayOrderRequester;
import com.qihoo.stat.QHStatDo;

import java.util.HashMap;
import java.util.Map;

public class AlipayHandler {
    private Activity activity;
    private PayView.PayCallback payCallback;

    /**
     * Set just before the payment thread starts and cleared when its result message is handled;
     * while it is true, onOrderReady returns at once and starts nothing.
     */
    boolean isPaying = false;
    /**
     * Trade number of the current order, set in pay2's order callback. It is passed back on
     * success, and whether it is empty decides between ORDER_FAILURE and FAILURE.
     */
    String tradeNo = null;

    /**
     * Maps Alipay resultStatus codes to the messages sent with onResult; a code not in the map
     * yields null.
     */
    private static final Map<String, String> RESULT_MESSAGES = new HashMap<String, String>();
    static
    {
        RESULT_MESSAGES.put("9000", "支付成功");
        RESULT_MESSAGES.put("8000", "支付结果确认中");
        RESULT_MESSAGES.put("4000", "系统异常");
        RESULT_MESSAGES.put("4001", "数据格式不正确");
        RESULT_MESSAGES.put("6001", "用户取消支付");
    }

    /**
     * Stores the activity and callback for the later stages, so a second call replaces them. An
     * unsuccessful order only shows a toast and logs a stat event, and onResult is never called
     * for it.
     */
    public void pay2(final Activity activity, String parameter, String amount, PayView.PayCallback callback) {
        this.activity = activity;
        this.payCallback = callback;
        this.payCallback.onStart();

        PayOrderRequester.request(activity, parameter, amount, "zfb", new PayOrderRequester.OrderCallback() {
            @Override
            public void onOrderReady(PayOrderRequester.OrderResult orderResult) {
                // onProgress(true, "") runs for every order result, before the result is checked.
                payCallback.onProgress(true, "");
                if (!orderResult.isSuccess()) {
                    ToastUtils.showToast(activity, orderResult.getErrorCode() + ", " + orderResult.getErrorMessage());
                    QHStatDo.event("360sdk_wukong_alipay_fail", StatMessageBuilder.build(orderResult.getErrorMessage()));
                } else {
                    tradeNo = orderResult.getTradeNo();
                    AlipayHandler.this.onOrderReady(orderResult);
                }

            }
        });
    }

    /**
     * Checks run from coarsest to finest: no result, then no pay info, then a bad status or an
     * empty pay string. Each failure calls onResult, logs a stat event and returns before isPaying
     * is set.
     */
    public void onOrderReady(PayOrderRequester.OrderResult orderResult) {
        if (isPaying) return;

        if (orderResult==null) {
            //此等情况是下单没有成功，所以订单号置空处理
            payCallback.onResult(PayView.PayResultType.ORDER_FAILURE, "", "下单失败，请重新尝试");
            QHStatDo.event("360sdk_wukong_alipay_fail", StatMessageBuilder.build("下单失败"));
            return;
        }

        PayOrderRequester.OrderPayInfo orderPayInfo = orderResult.getOrderPayInfo();
        if (orderPayInfo==null) {
            payCallback.onResult(PayView.PayResultType.FAILURE, "", orderResult.getFailureMessage());
            QHStatDo.event("360sdk_wukong_alipay_fail", StatMessageBuilder.build(orderResult.getFailureMessage()));
            return;
        }

        String status = orderPayInfo.getStatus();
        final String orderInfo = orderPayInfo.getPayInfo();

        // Example: status "success" with an empty pay string and a tradeNo of "T1" reports FAILURE
        // with that empty string as its message; with no tradeNo it reports ORDER_FAILURE and the
        // retry message.
        if (!"success".equals(status) || TextUtils.isEmpty(orderInfo)) {
            //此等情况是下单没有成功，所以订单号置空处理
            payCallback.onResult(TextUtils.isEmpty(tradeNo) ? PayView.PayResultType.ORDER_FAILURE : PayView.PayResultType.FAILURE, "", TextUtils.isEmpty(tradeNo) ? "下单失败，请重新尝试" : orderInfo);
            QHStatDo.event("360sdk_wukong_alipay_fail", StatMessageBuilder.build(TextUtils.isEmpty(tradeNo) ? "下单失败，请重新尝试" : orderInfo));
            return;
        }

        // Set on the calling thread before the worker starts, so a repeat call that arrives
        // meanwhile returns at the first check.
        isPaying = true;

        Thread payThread = new Thread() {
            public void run() {
                resultHandler.sendEmptyMessageDelayed(1, 1000);

                // PayTask.pay blocks until Alipay finishes, which is why it runs off the calling
                // thread.
                String result = new PayTask(activity).pay(orderInfo);
                WukongLogger.log("AliPay", "alipay_result:" + result);

                // Message 2 carries the raw result string back to resultHandler, where isPaying is
                // cleared.
                Message msg = new Message();
                msg.what = 2;
                msg.obj = result;
                resultHandler.sendMessage(msg);
            }
        };

        payThread.start();
    }

    /**
     * Built without a Looper argument, so it is bound to the looper of the thread that constructs
     * AlipayHandler; all parsing and callbacks below run on that thread.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    isPaying = false;
                    String strRet = (String)msg.obj;

                    if (TextUtils.isEmpty(strRet)) {
                        if (payCallback != null) {
                            payCallback.onResult(PayView.PayResultType.FAILURE, "", "支付失败，请稍后重试");
                        }

                        QHStatDo.event("360sdk_wukong_alipay_fail", StatMessageBuilder.build("支付宝返回信息为空"));
                        return;
                    }

                    WukongLogger.log("AliPay", "strRet:", strRet);

                    // The tag text doubles as a default. If the tag is absent, resultStatus keeps
                    // this text, matches no known code and falls to the final failure branch.
                    String resultStatus = "resultStatus={";

                    int resultStatusTagIndex = strRet.indexOf(resultStatus);

                    if (resultStatusTagIndex > -1) {
                        // Example: in resultStatus={9000};memo={} the tag is 14 characters long
                        // and starts at 0, and the next "};" is at 18, so substring(14, 18) gives
                        // "9000".
                        int startIndex = resultStatusTagIndex + resultStatus.length();
                        int endIndex = strRet.indexOf("};", startIndex);

                        resultStatus = strRet.substring(startIndex, endIndex);
                        WukongLogger.log("AliPay", "支付宝支付接口通知statusCode:" + resultStatus);
                    }

                    String outTradeNo = "out_trade_no=\"";

                    int outTradeNoTagIndex = strRet.indexOf(outTradeNo);

                    if (outTradeNoTagIndex > -1) {
                        int startIndex = outTradeNoTagIndex + outTradeNo.length();
                        int endIndex = strRet.indexOf("\"", startIndex);

                        //订单号取出后未使用
                        strRet.substring(startIndex, endIndex);
                    }

                    // A 9000 status is not enough on its own: the success field must also read
                    // true, ignoring case. If that field is missing, value keeps the tag text and
                    // the payment is reported as failed.
                    if (resultStatus.equals("9000")) {
                        String tag = "success=\"";
                        String value = tag;

                        int index = strRet.indexOf(tag);

                        if (index > -1) {
                            int startIndex = index + tag.length();
                            int endIndex = strRet.indexOf("\"", startIndex);

                            value = strRet.substring(startIndex, endIndex);
                        }

                        WukongLogger.log("AliPay", "success = ", value);

                        if (value.equalsIgnoreCase("true") && payCallback != null) {
                            payCallback.onResult(PayView.PayResultType.LOCAL_SUCCESS, tradeNo, RESULT_MESSAGES.get("9000"));
                            QHStatDo.event("360sdk_wukong_alipay_success", null);
                        } else if (payCallback != null) {
                            payCallback.onResult(PayView.PayResultType.FAILURE, "", "支付失败，请稍后重试");
                            QHStatDo.event("360sdk_wukong_alipay_fail", StatMessageBuilder.build("pay success,success not true"));
                        }
                    } else if (resultStatus.equals("8000")) {
                        //正在处理中  支付结果确认中
                        if (payCallback != null) {
                            // 8000, meaning the result is still being confirmed, is reported as
                            // LOCAL_SUCCESS with the trade number and sends no stat event.
                            payCallback.onResult(PayView.PayResultType.LOCAL_SUCCESS, tradeNo, RESULT_MESSAGES.get("8000"));
                        }
                    } else {
                        //4000 系统异常
                        // 4001 数据格式不正确
                        // 6001 用户取消支付


                        if (payCallback != null) {
                            // Handles the listed codes and any other code; for a code not in the
                            // map, both the message and the stat text are null.
                            payCallback.onResult(PayView.PayResultType.FAILURE, "", RESULT_MESSAGES.get(resultStatus));
                            QHStatDo.event("360sdk_wukong_alipay_fail", StatMessageBuilder.build(RESULT_MESSAGES.get(resultStatus)));
                        }
                    }

                    break;
            }
        }
    };
}
