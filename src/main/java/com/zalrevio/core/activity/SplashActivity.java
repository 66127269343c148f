package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalrevio.core.R;
import com.zalrevio.core.base.CoreEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Splash shown over DaemonActivity (translucent window, opaque content) while the web page
 * loads. It closes on CoreEvent 100: "checkClose" (the page shows content) and "userClose" (the
 * page asked to close it) answer request code {@link #REQUEST_CODE} with RESULT_OK, which makes
 * DaemonActivity ask for the priority permissions; "timeoutClose" answers RESULT_CANCELED, as
 * does the back key, which only lifts the splash.
 * <p>
 * The close event may be posted before this activity exists (a fast page, or a reload), so a
 * static listener armed by {@link #start} keeps the reason until the splash is created.
 */
public class SplashActivity extends Activity {

    public static final int REQUEST_CODE = 10501;
    private static final String EXTRA_RELOAD = "isReload";

    private static final CloseListener CLOSE_LISTENER = new CloseListener();

    private boolean closing;

    /**
     * Shows the splash over activity. isReload marks a reload from the error view: the splash
     * then also shows a spinner.
     */
    public static void start(Activity activity, boolean isReload) {
        CLOSE_LISTENER.arm();
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.putExtra(EXTRA_RELOAD, isReload);
        activity.startActivityForResult(intent, REQUEST_CODE);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_activity_splash);
        boolean isReload = getIntent().getBooleanExtra(EXTRA_RELOAD, false);
        findViewById(R.id.core_splash_loading).setVisibility(isReload ? View.VISIBLE : View.GONE);
        String pending = CLOSE_LISTENER.attach(this);
        if (pending != null) {
            close(pending);
        }
    }

    @Override
    public void onBackPressed() {
        close("backPressed");
    }

    @Override
    protected void onDestroy() {
        CLOSE_LISTENER.detach(this);
        super.onDestroy();
    }

    void close(String reason) {
        if (closing) {
            return;
        }
        closing = true;
        // Detached at once, not in onDestroy, so a splash started right after this one gets the
        // next close event even while this one is still being torn down.
        CLOSE_LISTENER.detach(this);
        boolean loaded = "checkClose".equals(reason) || "userClose".equals(reason);
        setResult(loaded ? RESULT_OK : RESULT_CANCELED);
        finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Registered on the default EventBus from the first start on. Hands a close reason to the
     * showing splash, or keeps it for the splash about to be created.
     */
    public static final class CloseListener {
        private SplashActivity showing;
        private String pendingReason;
        private boolean registered;

        void arm() {
            pendingReason = null;
            if (!registered) {
                EventBus.getDefault().register(this);
                registered = true;
            }
        }

        String attach(SplashActivity activity) {
            showing = activity;
            String reason = pendingReason;
            pendingReason = null;
            return reason;
        }

        void detach(SplashActivity activity) {
            if (showing == activity) {
                showing = null;
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onCoreEvent(CoreEvent event) {
            if (event.code != 100) {
                return;
            }
            String reason = event.firstArg();
            if (showing != null) {
                showing.close(reason);
            } else {
                pendingReason = reason;
            }
        }
    }
}
