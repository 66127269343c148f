/*
 * Stand-in for the Baidu Mobile Statistics SDK (com.baidu.mobstat, not served by any registry):
 * a plain stand-in of the statistics service with only the members this app calls. Nothing is
 * traced or sent anywhere; the calls only remember their flags.
 */
package com.baidu.mobstat;

import android.content.Context;

public final class StatService {

    private static volatile boolean sDebugOn;
    private static volatile boolean sAutoTrace;
    private static volatile boolean sTraceFragment;

    private StatService() {
    }

    public static void setDebugOn(boolean debugOn) {
        sDebugOn = debugOn;
    }

    /**
     * @param autoTrace     trace activities automatically
     * @param traceFragment trace fragments too
     */
    public static void autoTrace(Context context, boolean autoTrace, boolean traceFragment) {
        sAutoTrace = autoTrace;
        sTraceFragment = traceFragment;
    }

    /** The flag given to setDebugOn. */
    public static boolean isDebugOn() {
        return sDebugOn;
    }

    /** The autoTrace flag given to autoTrace. */
    public static boolean isAutoTrace() {
        return sAutoTrace;
    }

    /** The traceFragment flag given to autoTrace. */
    public static boolean isTraceFragment() {
        return sTraceFragment;
    }
}
