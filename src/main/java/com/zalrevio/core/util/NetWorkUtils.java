package com.zalrevio.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The kind of network the device is on now. */
public final class NetWorkUtils {

    private NetWorkUtils() {
    }

    private static NetworkInfo active(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** True when no network is connected. */
    public static boolean noNetwork(Context context) {
        NetworkInfo info = active(context);
        return info == null || !info.isConnected();
    }

    /** True when the connected network is mobile data. */
    public static boolean isMobile(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
