// Stand-in for the 360 game SDK's callback type: a 360 screen answers it with JSON.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
    void onFinished(String data);
}
