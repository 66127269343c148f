package com.zalrevio.core.utils;

import android.content.Context;

import com.cocosw.favor.FavorAdapter;
import com.zalrevio.core.APPContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the Favor implementations of preference interfaces such as AppPrefs, one cached
 * instance per interface, all backed by the app's default SharedPreferences.
 */
public class PrefsHelper {

    private static FavorAdapter adapter;
    private static final Map<Class<?>, Object> CACHE = new HashMap<>();

    /**
     * Called by MysoftMgr.onCreate. Without it, the first getPrefs uses APPContext.
     */
    public static synchronized void init(Context context) {
        if (adapter == null && context != null) {
            Context appContext = context.getApplicationContext();
            adapter = new FavorAdapter.Builder(appContext == null ? context : appContext).build();
        }
    }

    public static synchronized <T> T getPrefs(Class<T> cls) {
        Object prefs = CACHE.get(cls);
        if (prefs == null) {
            if (adapter == null) {
                init(APPContext.get());
            }
            if (adapter == null) {
                throw new IllegalStateException("PrefsHelper has no context; call MysoftCaller.onCreate first");
            }
            prefs = adapter.create(cls);
            CACHE.put(cls, prefs);
        }
        return cls.cast(prefs);
    }
}
