// Stand-in for the 360 game SDK's entry point (a sign-in and billing service that is not rebuilt here):
// it opens the screen that the intent's function_code names and answers as that screen would.
// Login and switch sign in, pay stays unpaid, exit is confirmed, the real-name query has no data.
// Only a test may set another answer, with setResult.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Matrix {
    private static final String TAG = "Matrix";
    private static final Map<Integer, String> results = new HashMap<Integer, String>();

    public static void init(Activity activity) {
        Log.i(TAG, "init " + activity.getClass().getName());
    }

    public static void destroy(Context context) {
        Log.i(TAG, "destroy");
    }

    public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
        invokeActivity(context, intent, callback);
    }

    /**
     * Answers in the same main-thread task that starts the screen, whereas the 360 game SDK calls
     * back only once the user leaves that screen.
     */
    public static void invokeActivity(final Context context, final Intent intent, final IDispatcherCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
                int functionCode = intent.getIntExtra("function_code", 0);
                Log.i(TAG, "screen " + functionCode + " " + intent.getExtras());
                callback.onFinished(answer(functionCode));
            }
        });
    }

    /** Test hook: the answer of the screen with this function_code; null restores the usual one. */
    public static void setResult(int functionCode, String data) {
        if (data == null) {
            results.remove(functionCode);
        } else {
            results.put(functionCode, data);
        }
    }

    private static String answer(int functionCode) {
        if (results.containsKey(functionCode)) {
            return results.get(functionCode);
        }
        switch (functionCode) {
            case 257:
            case 258:
                return "{\"errno\":0,\"data\":{\"access_token\":\"" + UUID.randomUUID() + "\"}}";
            case 1025:
                return "{\"error_code\":1,\"error_msg\":\"未支付\"}";
            case 2050:
                return "{\"which\":1}";
            case 2052:
                return "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":0}]}}";
            default:
                return "";
        }
    }
}
