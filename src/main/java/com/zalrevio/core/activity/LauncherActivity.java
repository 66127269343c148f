/*
 * Forwards straight to DaemonActivity and finishes itself with no transition animation; the start
 * is posted to the main looper, so it runs after onCreate returns.
 */
package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(LauncherActivity.this, DaemonActivity.class));
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }
}
