/*
 * Runs the plug-in and both pay-channel handlers from system properties, printing every response,
 * callback and new toast. The plug-in is created with a printing sink, resumed, fed each request,
 * then paused and destroyed, with the payments run in between. After every step settle pumps the
 * main looper so timers, screen answers and pay threads finish, and the last line tells whether
 * anything killed the process.
 */
package com.valroza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Process;

import com.qihoo.gamecenter.sdk.wukong.pay.PayView;
import com.qihoo.gamecenter.sdk.wukong.pay.channel.AlipayHandler;
import com.qihoo.gamecenter.sdk.wukong.pay.channel.WeixinPayHandler;
import com.valroza.support.paysdk.ValroZaSupport360PaySDK;
import com.valroza.thirdparty.join.ThirdpartyResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the game that loads the plug-in, and the 360 pay screen that calls the pay-channel
 * handlers. Left out of the default test run by its name; run it as
 * mvn -q test -Dtest=ExampleGame -Drequests="220;10;40=order|..." -Dpay="zfb|6|item;weixin|6|item"
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /**
     * Toasts already printed, so settle reports only newly shown ones.
     */
    private int toasts = 0;

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ValroZaSupport360PaySDK plugin = new ValroZaSupport360PaySDK();
        plugin.create(game, new ThirdpartyResponse() {
            @Override
            public void handlePlatformResponse(int showID, String data, int code) {
                System.out.println("response " + showID + " " + data);
            }
        }, null, null, new String[0]);
        plugin.resume();
        for (String item : items("requests")) {
            System.out.println("request " + item);
            // Split at the first = only: 40=o1|u1 gives showID 40 with params o1|u1, a bare 220
            // empty params; commandID is always 0, and a non-numeric showID stops the run.
            String[] request = item.split("=", 2);
            plugin.handlePlatformRequest(0, Integer.parseInt(request[0].trim()), request.length > 1 ? request[1] : "");
            settle();
        }
        PayView.PayCallback payScreen = new PayView.PayCallback() {
            @Override
            public void onStart() {
                System.out.println("pay onStart");
            }

            @Override
            public void onProgress(boolean show, String message) {
                System.out.println("pay onProgress " + show + " " + message);
            }

            @Override
            public void onResult(PayView.PayResultType type, String tradeNo, String message) {
                System.out.println("pay onResult " + type + " " + tradeNo + " " + message);
            }
        };
        for (String item : items("pay")) {
            System.out.println("pay " + item);
            // At most three parts: zfb|6|gems pays 6 for gems through Alipay, any other channel
            // through Weixin; an item without | fails on pay[1].
            String[] pay = item.split("\\|", 3);
            String parameter = pay.length > 2 ? pay[2] : "";
            if ("zfb".equals(pay[0].trim())) {
                new AlipayHandler().pay2(game, parameter, pay[1], payScreen);
            } else {
                new WeixinPayHandler().pay(game, parameter, pay[1], payScreen);
            }
            settle();
        }
        plugin.pause();
        plugin.destroy();
        System.out.println("game process killed: " + ShadowProcess.wasKilled(Process.myPid()));
    }

    private static String[] items(String property) {
        String value = System.getProperty(property, "").trim();
        // A missing or blank property gives no items; items themselves are not trimmed.
        return value.isEmpty() ? new String[0] : value.split(";");
    }

    /** Waits out the plug-in's timers and the pay threads, running what they post to the main thread. */
    private void settle() throws InterruptedException {
        // 30 rounds of idle plus 50 ms, about 1.5 s, then one more idle for what the last sleep
        // let through.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest toast text prints, even if several appeared in this step.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
    }
}
