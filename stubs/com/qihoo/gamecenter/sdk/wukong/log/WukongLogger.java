// Stand-in for the 360 pay module's logger: writes to android.util.Log.
package com.qihoo.gamecenter.sdk.wukong.log;

import android.util.Log;

public class WukongLogger {
    public static void log(String tag, String... parts) {
        StringBuilder line = new StringBuilder();
        for (String part : parts) {
            line.append(part);
        }
        Log.i(tag, line.toString());
    }
}
