package com.obrevo.shop.util;

import android.util.Log;

/**
 * App-wide log helper with one fixed tag.
 */
public class LogUtil {

    private static final String TAG = "ObrevoShop";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
