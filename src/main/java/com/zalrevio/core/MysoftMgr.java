package com.zalrevio.core;

import android.app.Application;

import com.zalrevio.core.utils.PrefsHelper;

import timber.log.Timber;

/**
 * Start-up hooks of the Mysoft library, called from the host Application through MysoftCaller.
 */
public class MysoftMgr {

    /**
     * Runs inside Application.attachBaseContext, where getApplicationContext() still returns null,
     * so the Application object itself is kept as the app context.
     */
    public static void attachBaseContext(Application application) {
        APPContext.set(application);
    }

    public static void onCreate(Application application) {
        APPContext.set(application);
        PrefsHelper.init(application);
        // The core classes log through Timber; without a planted tree their logs go nowhere.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }
}
