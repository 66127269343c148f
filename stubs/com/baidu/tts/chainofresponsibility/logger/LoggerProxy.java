/*
 * Stand-in for the Baidu TTS SDK (com.baidu.tts, not served by any registry): only the members
 * this app calls.
 */
package com.baidu.tts.chainofresponsibility.logger;

/** Switch for the SDK's own logcat output; the stand-in logs nothing. */
public final class LoggerProxy {

    private LoggerProxy() {
    }

    public static void printable(boolean printable) {
    }
}
