/*
 * Drives the Alipay and Weixin pay-channel handlers with a recording pay callback and checks the
 * text of the first result each reports. Each test sets the canned Alipay or iapppay answer,
 * starts a payment, then pumps the main looper until a third callback arrives, since the order
 * reply and the payment answer are both posted there. Two tests hand a made-up order straight to
 * onOrderReady to reach cases the order class never produces. The canned answers are static, so
 * they are reset after every test.
 */
package com.qihoo.gamecenter.sdk.wukong.pay.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.iapppay.sdk.main.IAppPay;
import com.qihoo.gamecenter.sdk.wukong.pay.PayView;
import com.qihoo.gamecenter.sdk.wukong.pay.order.PayOrderRequester;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The pay-channel handlers as the 360 pay screen calls them. */
@RunWith(RobolectricTestRunner.class)
public class PayHandlerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Callbacks in arrival order; result() expects start and progress true in slots 0 and 1.
     */
    private final List<String> calls = new ArrayList<String>();
    private final PayView.PayCallback payScreen = new PayView.PayCallback() {
        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onProgress(boolean show, String message) {
            calls.add("progress " + show);
        }

        @Override
        public void onResult(PayView.PayResultType type, String tradeNo, String message) {
            // Trade numbers change per run, so only their presence shows: LOCAL_SUCCESS with any
            // number and 支付成功 logs LOCAL_SUCCESS trade 支付成功; a null or empty one leaves type and
            // message.
            calls.add(type + " " + (tradeNo != null && !tradeNo.isEmpty() ? "trade " : "") + message);
        }
    };

    @After
    public void restoreAnswers() {
        PayTask.setResultStatus(null);
        IAppPay.setResult(2, null, "未支付");
    }

    /** Runs what the order service and the pay thread post to the main thread, until a result comes. */
    private String result() throws InterruptedException {
        // Up to 100 rounds of idle plus 20 ms, about two seconds, stopping at three callbacks; a
        // short run fails on the asserts below instead of hanging.
        for (int i = 0; i < 100 && calls.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("start", calls.get(0));
        assertEquals("progress true", calls.get(1));
        assertEquals(3, calls.size());
        return calls.get(2);
    }

    private String alipay(String status) throws InterruptedException {
        PayTask.setResultStatus(status);
        calls.clear();
        // pay2 takes the item before the amount; 6 is a whole amount above 0, so the order class
        // accepts it.
        new AlipayHandler().pay2(activity, "gems", "6", payScreen);
        return result();
    }

    private String weixin(int code, String sign, String info) throws InterruptedException {
        IAppPay.setResult(code, sign, info);
        calls.clear();
        new WeixinPayHandler().pay(activity, "gems", "6", payScreen);
        return result();
    }

    @Test
    public void alipayUnpaidFails() throws Exception {
        assertEquals("FAILURE 用户取消支付", alipay(null));
    }

    @Test
    public void alipayAnswers() throws Exception {
        // 9000 echoes the order with success="true"; 8000 gives an empty result yet still expects
        // a pending local success; an empty status makes pay return an empty string, expected as a
        // plain failure.
        assertEquals("LOCAL_SUCCESS trade 支付成功", alipay("9000"));
        assertEquals("LOCAL_SUCCESS trade 支付结果确认中", alipay("8000"));
        assertEquals("FAILURE 支付失败，请稍后重试", alipay(""));
        PayTask.setResultStatus("9000");
        AlipayHandler handler = new AlipayHandler();
        calls.clear();
        handler.pay2(activity, "gems", "6", payScreen);
        // Given before the looper runs, this order is the first the handler sees; its pay info
        // already holds success="false", and 9000 only appends success="true", so a failure is
        // expected.
        handler.onOrderReady(new PayOrderRequester.OrderResult(true, 0, "", "t1",
                new PayOrderRequester.OrderPayInfo("success", "out_trade_no=\"t1\"&success=\"false\""), null));
        assertEquals("FAILURE 支付失败，请稍后重试", result());
    }

    @Test
    public void refusedOrderShowsToast() throws Exception {
        // Amount 0 is refused with code 4001: no result callback, only a toast starting with that
        // code.
        new AlipayHandler().pay2(activity, "gems", "0", payScreen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start, progress true]", calls.toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("4001, "));
    }

    @Test
    public void weixinUnpaidFailsWithMessage() throws Exception {
        assertEquals("FAILURE 未支付", weixin(2, null, "未支付"));
    }

    @Test
    public void weixinAnswers() throws Exception {
        // Code 0 with sign AAAA is expected to fail; code 4 expects 支付进行中, not the info iapppay
        // sent.
        assertEquals("FAILURE 支付失败，请稍后重试",
                weixin(0, "transdata=%7B%22transid%22%3A%221%22%7D&sign=AAAA&signtype=RSA", null));
        assertEquals("LOCAL_SUCCESS trade 支付进行中", weixin(4, null, "pending"));
    }

    @Test
    public void weixinOtherChannelRefused() {
        WeixinPayHandler handler = new WeixinPayHandler();
        handler.pay(activity, "gems", "6", payScreen);
        // Without idling, this HEEPAY_WEIXIN order reaches the handler first, so its refusal
        // follows start at index 1.
        handler.onOrderReady(new PayOrderRequester.OrderResult(true, 0, "", "t1", null,
                new PayOrderRequester.WeixinOrderInfo("S", "t1", "gems", "HEEPAY_WEIXIN")));
        assertEquals("FAILURE 暂不支持其他通道支付", calls.get(1));
    }
}
