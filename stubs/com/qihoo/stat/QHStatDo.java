// Stand-in for the 360 statistics service: each event is logged.
package com.qihoo.stat;

import android.util.Log;

public class QHStatDo {
    public static void event(String eventId, String message) {
        Log.i("QHStat", eventId + " " + message);
    }
}
