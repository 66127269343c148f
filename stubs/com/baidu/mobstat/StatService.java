/*
 * Stand-in for the Baidu Mobile Statistics SDK (com.baidu.mobstat, not served by any registry):
 * a plain stand-in of the statistics service with only the members this app calls. Nothing is
 * traced or sent anywhere.
 */
package com.baidu.mobstat;

import android.content.Context;

public final class StatService {

    private StatService() {
    }

    public static void setDebugOn(boolean debugOn) {
    }

    /**
     * @param autoTrace     trace activities automatically
     * @param traceFragment trace fragments too
     */
    public static void autoTrace(Context context, boolean autoTrace, boolean traceFragment) {
    }
}
