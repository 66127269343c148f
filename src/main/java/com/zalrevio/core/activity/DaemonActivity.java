/*
 * Hosts the Cordova web view as the app's main screen, optionally under a splash screen, and shows
 * an error panel with a reload button when loading fails. onCreate builds and initialises the web
 * view, may start the splash and its timeout timer, then loads the launch URL through
 * DaemonAtyHelper. Web-view messages arrive through onMessage and CoreEvents through EventBus: a
 * received error or a "timeoutClose" event shows the error panel, the first page finish may start
 * the finish check, and "checkClose" or "userClose" cancel pending work. The disposables container
 * is shared by the timer and the helper calls, is cleared on close and reload, and is disposed in
 * onDestroy.
 */
package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.core.R;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.DaemonAtyHelper;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class DaemonActivity extends CordovaActivity {

    private AppPrefs appPrefs;
    /**
     * Set only on a fresh start with the splash enabled; when true, the 20-second timeout replaces
     * DaemonAtyHelper.checkWebFinish, otherwise it stays false.
     */
    private boolean notCheckSplashScreen;
    private LinearLayout viewLoadError;
    private TextView btnReload;

    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Makes only the first onPageFinished run the finish handling; reset to false before a reload
     * so the reloaded page is handled again.
     */
    private boolean isPageFinished;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        // A non-null savedInstanceState means the activity is being recreated, so the splash and
        // its timer are not started a second time.
        if (savedInstanceState == null && appPrefs.isOpenSplash()) {
            // Read before startCloseSplashTimer, which checks this flag.
            notCheckSplashScreen = ResFinder.bool(this, "NOT_CHECK_SPLASH_SCREEN");
            startCloseSplashTimer();
            SplashActivity.start(this, false);
        }

        SystemHelper.autoSetWebViewEngine(preferences);

        initView();

        // The helper is looked up by reflection; if it is absent or throws, the error is only
        // logged, and the finally block loads the URL in every case.
        try {
            Class<?> clazz = Class.forName("com.zalrevio.mpaas.MPaaSHelper");
            Method preCordovaLoad = clazz.getMethod("preCordovaLoad", Activity.class);
            preCordovaLoad.invoke(null, this);
        } catch (Exception e) {
            Timber.d("not found preCordovaLoad");
        } finally {
            // Passing disposables ties the helper's subscriptions to this activity's clear and
            // dispose calls.
            DaemonAtyHelper.loadUrl(this, launchUrl, disposables);
        }
    }

    private void initView() {
        appView = makeWebView();
        appView.getView().setId(ResFinder.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Only a positive zoom is applied; zero or less keeps the web view's default, and a
        // failure is printed and ignored.
        int webTextZoom = appPrefs.getWebTextZoom();
        if (webTextZoom > 0) {
            try {
                SystemHelper.setWebTextZoom(appView.getView(), webTextZoom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        View webRootView;
        int layoutId = ResFinder.layoutId(this, "layout_debug_tools");
        // A layout id of 0 is treated as no debug layout, so the web view becomes the root
        // directly; otherwise it goes into that layout's "content" frame.
        if (layoutId == 0) {
            webRootView = appView.getView();
        } else {
            webRootView = LayoutInflater.from(this).inflate(layoutId, null);
            FrameLayout content = (FrameLayout) ResFinder.findViewById(this, webRootView, "content");
            content.addView(appView.getView());
        }

        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_daemon, null);
        ViewGroup viewContent = rootView.findViewById(R.id.view_content);
        viewLoadError = rootView.findViewById(R.id.view_load_error);
        btnReload = rootView.findViewById(R.id.btn_reload);

        viewContent.addView(webRootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(rootView);

        // Cordova is initialised once, after the view is in the content, and onCordovaInit follows
        // so plugins see the ready plugin manager.
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(appView.getPluginManager());

        // Wire the hardware volume controls to control media if desired.
        String volumePref = preferences.getString("DefaultVolumeStream", "");
        // Matching is case-insensitive, so "Media" also selects the music stream; the empty
        // default leaves the stream unchanged.
        if ("media".equals(volumePref.toLowerCase(Locale.ENGLISH))) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        appView.getView().requestFocusFromTouch();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful return from the splash re-runs the priority permission flow.
        if (requestCode == SplashActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            DaemonAtyHelper.priorityPermissions(this, preferences.getAll());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One non-granted entry posts a single event 1200 and stops, so three denials still give
        // one event; an empty result array posts nothing.
        if (requestCode == 10501) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    CoreEvent.post(1200, "权限获取失败");
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (disposables != null) {
            disposables.dispose();
        }
        super.onDestroy();
    }

    @Override
    public Object onMessage(String id, Object data) {
        // "onReceivedError" returns null without reaching super; every other id, including
        // "onPageStarted", is passed on to super.
        switch (id) {
            case "onPageStarted":
                break;
            case "onReceivedError":
                showLoadError();
                return null;
            case "onPageFinished":
                if (!isPageFinished) {
                    // With the timeout in use, the finish check is skipped; either way the
                    // background turns white once.
                    if (!notCheckSplashScreen) {
                        DaemonAtyHelper.checkWebFinish(appView.getView(), disposables);
                    }
                    appView.getView().setBackgroundColor(Color.WHITE);
                    isPageFinished = true;
                }
                break;
        }
        return super.onMessage(id, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        switch (event.code) {
            case 100:
                switch (event.firstArg()) {
                    case "timeoutClose":
                        showLoadError();
                        break;
                    case "checkClose":
                    case "userClose":
                        // clear cancels pending subscriptions but keeps the container usable, so
                        // later timers can still be added.
                        disposables.clear();
                        break;
                }
                break;
        }
    }

    /**
     * Emits once after 20 seconds on the main thread and posts event 100 "timeoutClose", which
     * onCoreEvent turns into the error panel; does nothing when the finish check is used.
     */
    private void startCloseSplashTimer() {
        if (notCheckSplashScreen) {
            disposables.add(Observable.timer(20, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            CoreEvent.post(100, "timeoutClose");
                        }
                    }));
        }
    }

    private void showLoadError() {
        viewLoadError.setVisibility(View.VISIBLE);
        // Each call sets a new listener, replacing any earlier one.
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CoreEvent.post(1300, "user_click_reload_in_error_page");
                SplashActivity.start(DaemonActivity.this, true);
                try {
                    // Reset before reload so the next onPageFinished is processed; reload is
                    // called by reflection on whatever view class the engine supplies.
                    isPageFinished = false;
                    Method reload = appView.getView().getClass().getMethod("reload");
                    reload.invoke(appView.getView());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Old subscriptions are cancelled before a new timeout starts, so only one timer
                // runs after each reload.
                disposables.clear();
                startCloseSplashTimer();
                viewLoadError.setVisibility(View.GONE);
            }
        });
    }

}
