/*
 * Wraps an integer action code and its arguments into an event and posts it on EventBus's default
 * bus. The constants are the codes in use.
 */
package com.zalrevio.library_webview.bean;

import org.greenrobot.eventbus.EventBus;

public class WebEvent {
    public static final int OPEN = 1;
    public static final int CLOSE = 2;
    public static final int REFRESH = 3;
    public static final int SHARE = 4;
    public static final int ALIPAY = 5;
    public static final int CALL = 6;

    public Object[] args;
    public int code;

    public static void post(int code) {
        // The no-argument form still passes a one-element array holding null, so args has length 1
        // rather than being empty.
        post(code, new Object[]{null});
    }

    public static void post(int code, Object... args) {
        WebEvent event = new WebEvent();
        event.code = code;
        event.args = args;
        EventBus.getDefault().post(event);
    }
}
