// Stand-in for the 360 SDK's statistics message builder: the message is the text it gets.
package com.qihoo.gamecenter.sdk.common.stat;

public class StatMessageBuilder {
    public static String build(String message) {
        return message;
    }
}
