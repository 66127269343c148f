/*
 * Stand-in for the JPush SDK (cn.jpush.android.api): the registry serves it as
 * io.github.jpush:jiguang-sdk, but that registers a device only through JPush's own servers, so
 * this plain stand-in of the push service, with only the members this app calls, is used. There
 * is no push server and no message is ever received: init() only gives the device a
 * registration id, made once at random and kept in the app's SharedPreferences, which
 * getRegistrationID() returns.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

public final class JPushInterface {

    private static final String TAG = "JPushInterface";
    private static final String PREFS = "cn.jpush.android.standin";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private static volatile boolean sDebugMode;

    private JPushInterface() {
    }

    /** Registers the device: makes its registration id the first time, keeps it afterwards. */
    public static synchronized void init(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_REGISTRATION_ID, "");
        if (id.isEmpty()) {
            id = newRegistrationId();
            prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
        }
        if (sDebugMode) {
            Log.d(TAG, "init, registration id " + id);
        }
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    /** The device's registration id, or "" before the first init(). */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    private static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 19 hex digits, the shape of a push registration id. */
    private static String newRegistrationId() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(19);
        for (int i = 0; i < 19; i++) {
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }
}
