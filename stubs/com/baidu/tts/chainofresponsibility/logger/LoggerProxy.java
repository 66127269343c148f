/*
 * Stand-in for the Baidu TTS SDK (com.baidu.tts, not served by any registry): only the members
 * this app calls.
 */
package com.baidu.tts.chainofresponsibility.logger;

import android.util.Log;

/** Switch for the SDK's own logcat output (off by default). */
public final class LoggerProxy {

    private static volatile boolean sPrintable;

    private LoggerProxy() {
    }

    /** Turns the SDK's logcat output on or off. */
    public static void printable(boolean printable) {
        sPrintable = printable;
    }

    /** Logs at info level when printable(true) was set. Used by this stand-in's classes. */
    public static void i(String tag, String message) {
        if (sPrintable) {
            Log.i(tag, message);
        }
    }
}
