/*
 * Checks the plug-in's answer to each showID the game sends, using Matrix's canned screen answers
 * and the reporting log lines. Every test creates a fresh plug-in on a new activity with a sink
 * recording each response as showID, a space and the data. request sends commandID 0 and runs the
 * main looper once, where Matrix answers; settle waits out delayed steps, and nextScreen takes the
 * next started screen and checks its function_code. Canned answers and the token flag are static,
 * so both are reset after each test.
 */
package com.valroza.support.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.valroza.thirdparty.join.ThirdpartyResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The plug-in as the game drives it: create, then handlePlatformRequest, answered by the 360 screens. */
@RunWith(RobolectricTestRunner.class)
public class ValroZaSupport360PaySDKTest {
    /**
     * Pipe-separated; the tests expect amount 600 on the pay screen, a hundred times the 6, and 60
     * and 6 as gold and free gold.
     */
    private static final String RECHARGE = "o1|u1|Hero|x|6|Gems|p60|q1|http://localhost/notify|60|6";
    /**
     * Answer to showID 11: a token, then !1.45. Cutting 3 leading and 5 trailing chars turns 11
     * abc!1.45 into abc.
     */
    private static final String TOKEN_RESPONSE = "11 .+!1\\.45";

    private final List<String> responses = new ArrayList<String>();
    private Activity game;
    private ValroZaSupport360PaySDK plugin;

    @Before
    public void createPlugin() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new ValroZaSupport360PaySDK();
        plugin.create(game, new ThirdpartyResponse() {
            @Override
            public void handlePlatformResponse(int showID, String data, int code) {
                responses.add(showID + " " + data);
            }
        }, null, null, new String[0]);
    }

    @After
    public void restoreScreens() {
        // Login, switch, pay, exit and real-name query screens, the ones tests give answers to.
        for (int functionCode : new int[] {257, 258, 1025, 2050, 2052}) {
            Matrix.setResult(functionCode, null);
        }
        ValroZaSupport360PaySDK.isAccessTokenValid = true;
    }

    private void request(int showID, String params) {
        plugin.handlePlatformRequest(0, showID, params);
        // One idle runs what Matrix posted, so an at-once screen has answered on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits out the plug-in's timers, running what they post to the main thread. */
    private static void settle(long millis) throws InterruptedException {
        // 50 ms steps: settle(1300) sleeps and idles 26 times.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent nextScreen(int functionCode) {
        // Null when no screen started, so getIntExtra then throws and the test fails.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(functionCode, intent.getIntExtra("function_code", 0));
        return intent;
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initReportsToPlay800AndAnswers130() {
        // create alone reports ActivateSDK; init (220) answers 130 with empty data.
        assertTrue(logged("Play800", "ActivateSDK {aid=YOUR_AID, dataKey=YOUR_DATA_KEY, dataSite=YOUR_DATA_SITE}"));
        request(220, "");
        assertEquals("[130 ]", responses.toString());
    }

    @Test
    public void loginOpensAfterASecondAndSendsToken() throws Exception {
        request(10, "");
        // No screen yet: login opens 257 only after about a second, then sends one 11.
        assertNull(shadowOf(game).getNextStartedActivity());
        settle(1300);
        nextScreen(257);
        assertEquals(1, responses.size());
        assertTrue(responses.get(0).matches(TOKEN_RESPONSE));
    }

    @Test
    public void switchAndLogoutSend21Then11() {
        request(20, "");
        nextScreen(258);
        request(30, "");
        nextScreen(258);
        // Switch (20) and logout (30) each send 21 with empty data, then 11 with a new token.
        assertEquals(4, responses.size());
        for (int i = 0; i < 4; i += 2) {
            assertEquals("21 ", responses.get(i));
            assertTrue(responses.get(i + 1).matches(TOKEN_RESPONSE));
        }
    }

    @Test
    public void closedLoginAndSwitchSendNo11() throws Exception {
        // errno -1: two logins send nothing; a switch still sends 21 but no 11.
        Matrix.setResult(257, "{\"errno\":-1}");
        Matrix.setResult(258, "{\"errno\":-1}");
        for (int i = 0; i < 2; i++) {
            request(10, "");
            settle(1300);
            nextScreen(257);
        }
        request(20, "");
        nextScreen(258);
        assertEquals("[21 ]", responses.toString());
    }

    @Test
    public void reloginAfterPushedOffSwitchesAccount() throws Exception {
        // Relogin (14) sends nothing at once; after about 1.2 s it acts as a switch.
        request(14, "");
        assertTrue(responses.isEmpty());
        settle(1200);
        nextScreen(258);
        assertEquals(2, responses.size());
        assertEquals("21 ", responses.get(0));
        assertTrue(responses.get(1).matches(TOKEN_RESPONSE));
    }

    @Test
    public void rechargeReportsOrderAndOpensPayScreen() throws Exception {
        request(20, "");
        String token = responses.get(1).substring(3, responses.get(1).length() - 5);
        shadowOf(game).getNextStartedActivity();
        request(40, RECHARGE);
        assertTrue(logged("Play800", "PaySDK {order_id=o1, free_gold=6, income_channel=, income_currency=CNY, "
                + "income_gold=60, income_money=6, income_pid=}"));
        Intent pay = nextScreen(1025);
        assertEquals("600", pay.getStringExtra("amount"));
        assertEquals(token, pay.getStringExtra("access_token"));
        assertEquals("Gems", pay.getStringExtra("product_name"));
        assertEquals("p60", pay.getStringExtra("product_id"));
        assertEquals("q1", pay.getStringExtra("qihoo_user_id"));
        assertEquals("u1", pay.getStringExtra("app_user_id"));
        assertEquals("Hero", pay.getStringExtra("app_user_name"));
        assertEquals("o1", pay.getStringExtra("app_order_id"));
        assertEquals("http://localhost/notify", pay.getStringExtra("notify_uri"));
        // Slots 0 and 1 hold the switch's 21 and 11; the default pay answer arrives as 42
        // message|order.
        assertEquals("42 未支付|o1", responses.get(2));
    }

    @Test
    public void payAnswersReachTheGame() {
        // error_code 0 gives 41 with the order id; -1, -2 and 4010201 each give 42 message|order.
        int[] codes = {0, -1, -2, 4010201};
        String[] expected = {"41 o1", "42 m|o1", "42 m|o1", "42 m|o1"};
        for (int i = 0; i < codes.length; i++) {
            Matrix.setResult(1025, "{\"error_code\":" + codes[i] + ",\"error_msg\":\"m\"}");
            request(40, RECHARGE);
            assertEquals(expected[i], responses.get(i));
        }
        assertTrue(logged("Play800", "PayHandle order_id=o1, income_gold=60, free_gold=6"));
    }

    @Test
    public void rechargeWorksAgainAfterNewLogin() throws Exception {
        // After a 4010201 answer, a new login must let the next recharge open the pay screen.
        Matrix.setResult(1025, "{\"error_code\":4010201,\"error_msg\":\"m\"}");
        request(40, RECHARGE);
        nextScreen(1025);
        request(10, "");
        settle(1300);
        nextScreen(257);
        request(40, RECHARGE);
        nextScreen(1025);
    }

    @Test
    public void exitKillsProcessUnlessClosed() throws Exception {
        // Kills are recorded across tests, so the record is cleared first.
        ShadowProcess.clearKilledProcesses();
        // which 0 keeps the game alive; the default which 1 kills it within about 1.2 s.
        Matrix.setResult(2050, "{\"which\":0}");
        request(326, "");
        nextScreen(2050);
        settle(1200);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        Matrix.setResult(2050, null);
        request(326, "");
        settle(1200);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void loginReportGoesToPlay800() {
        // Role id, role name, level, sid, x, gold, uid; x is not reported, username and onlinetime
        // stay empty.
        request(3000, "r1|Hero|12|s1|x|60|u1");
        assertTrue(logged("Play800", "LoginSDK {uid=u1, sid=s1, username=, roleid=r1, rolename=Hero, gold=60, "
                + "level=12, onlinetime=}"));
    }

    @Test
    public void realNameQueryWithoutDataOpensRegister() {
        // Default status 0 gives the no-data toast, a response ending |0, and opens register
        // screen 260 too.
        request(349, "q1|tok");
        assertEquals("查询结果:无此用户数据", ShadowToast.getTextOfLatestToast());
        assertEquals("[349 查询结果:无此用户数据|0]", responses.toString());
        assertEquals("q1", nextScreen(260).getStringExtra("qihoo_user_id"));
        Intent query = nextScreen(2052);
        assertEquals("q1", query.getStringExtra("qihoo_user_id"));
        assertEquals("tok", query.getStringExtra("access_token"));
    }

    @Test
    public void realNameQueryAnswers() {
        // The toast shows the text before |; no register screen opens for these.
        String[] answers = {"{\"error_code\":0,\"content\":{\"ret\":[{\"status\":1}]}}",
                "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":2}]}}", "not json"};
        String[] expected = {"查询结果:未成年|1", "查询结果:已成年|2", "查询出现异常"};
        for (int i = 0; i < answers.length; i++) {
            Matrix.setResult(2052, answers[i]);
            request(349, "q1|tok");
            assertEquals("349 " + expected[i], responses.get(i));
            assertEquals(expected[i].split("\\|")[0], ShadowToast.getTextOfLatestToast());
            nextScreen(2052);
            assertNull(shadowOf(game).getNextStartedActivity());
        }
    }

    @Test
    public void realNameRegisterOpensWithUserId() {
        request(60, "q1");
        assertEquals("q1", nextScreen(260).getStringExtra("qihoo_user_id"));
    }

    @Test
    public void destroyReleasesMatrix() {
        plugin.resume();
        plugin.pause();
        // resume and pause leave Matrix alone; only destroy releases it.
        assertFalse(logged("Matrix", "destroy"));
        plugin.destroy();
        assertTrue(logged("Matrix", "destroy"));
    }
}
