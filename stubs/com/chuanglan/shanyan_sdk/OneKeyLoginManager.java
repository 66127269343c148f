/*
 * Stand-in for the Chuanglan Shanyan one-key login SDK (com.chuanglan.shanyan_sdk, not served by
 * any registry): a plain stand-in of the sign-in service with only the members this app calls.
 * There is no carrier gateway: the "token" it hands out is a stand-in carrier token,
 * "sim:" + the device's line 1 number (TelephonyManager.getLine1Number), which a server
 * stand-in can resolve back to the phone number.
 */
package com.chuanglan.shanyan_sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;
import com.chuanglan.shanyan_sdk.view.ShanYanOneKeyActivity;

import java.lang.ref.WeakReference;

/**
 * One-key login: init() finds out whether the device can use it (a ready SIM card: code 1022),
 * openLoginAuth() opens the auth page (ShanYanOneKeyActivity), whose login button hands a token
 * to the OneKeyLoginListener.
 * <p>
 * Codes: 1000 success (page opened / token made), 1011 user went back, 1022 init usable,
 * 1023 no ready SIM card or no readable number, 1004 not initialised, 1005 auth page cannot be
 * started.
 */
public final class OneKeyLoginManager {

    public static final int CODE_SUCCESS = 1000;
    public static final int CODE_NOT_INIT = 1004;
    public static final int CODE_NO_AUTH_PAGE = 1005;
    public static final int CODE_USER_CANCEL = 1011;
    public static final int CODE_INIT_USABLE = 1022;
    public static final int CODE_UNUSABLE = 1023;

    private static final String TAG = "OneKeyLoginManager";
    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private String mAppId;
    private int mInitCode;
    private boolean mDebug;
    private ShanYanUIConfig mPortraitConfig;
    private ShanYanUIConfig mLandscapeConfig;
    private OpenLoginAuthListener mOpenListener;
    private OneKeyLoginListener mLoginListener;
    private boolean mFinishAfterLogin;
    private WeakReference<Activity> mAuthActivity = new WeakReference<>(null);

    private OneKeyLoginManager() {
    }

    public static OneKeyLoginManager getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * Checks the device: reports 1022 when its SIM card is ready, else 1023 with the reason.
     * The listener is called before init returns.
     */
    public void init(Context context, String appId, InitListener listener) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
        mAppId = appId;
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        boolean ready = tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        mInitCode = ready ? CODE_INIT_USABLE : CODE_UNUSABLE;
        String message = ready ? "初始化成功，可使用一键登录" : "SIM卡不可用，无法使用一键登录";
        log("init appId=" + appId + " code=" + mInitCode);
        if (listener != null) {
            listener.getInitStatus(mInitCode, message);
        }
    }

    /** Sets the look of the auth page (the landscape one is used when the portrait one is null). */
    public void setAuthThemeConfig(ShanYanUIConfig portraitConfig, ShanYanUIConfig landscapeConfig) {
        mPortraitConfig = portraitConfig;
        mLandscapeConfig = landscapeConfig;
    }

    /**
     * Opens the auth page. openListener gets 1000 once the page has opened, or another code
     * right away when one-key login is not usable; loginListener gets the page's outcome.
     *
     * @param finishAfterLogin finish the page by itself after the token is handed out (else the
     *                         app calls finishAuthActivity())
     */
    public void openLoginAuth(boolean finishAfterLogin, OpenLoginAuthListener openListener,
                              OneKeyLoginListener loginListener) {
        if (mInitCode != CODE_INIT_USABLE) {
            int code = mInitCode == 0 ? CODE_NOT_INIT : CODE_UNUSABLE;
            String message = mInitCode == 0 ? "未初始化" : "SIM卡不可用，无法使用一键登录";
            log("openLoginAuth refused: " + code);
            if (openListener != null) {
                openListener.getOpenLoginAuthStatus(code, message);
            }
            return;
        }
        mFinishAfterLogin = finishAfterLogin;
        mOpenListener = openListener;
        mLoginListener = loginListener;
        Intent intent = new Intent(mContext, ShanYanOneKeyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            mOpenListener = null;
            mLoginListener = null;
            if (openListener != null) {
                openListener.getOpenLoginAuthStatus(CODE_NO_AUTH_PAGE, "授权页无法启动：" + e.getMessage());
            }
        }
    }

    /** Closes the auth page, if open (no 1011 is reported). */
    public void finishAuthActivity() {
        final Activity activity = mAuthActivity.get();
        if (activity == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        });
    }

    /** Shows or hides the loading view given to the auth page's config. */
    public void setLoadingVisibility(final boolean visible) {
        ShanYanUIConfig config = getAuthThemeConfig();
        final View loading = config == null ? null : config.getLoadingView();
        if (loading == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    // ---- used by the stand-in auth page (ShanYanOneKeyActivity) ------------------------------

    /** The config the auth page is built from, or null for the plain page. */
    public ShanYanUIConfig getAuthThemeConfig() {
        return mPortraitConfig != null ? mPortraitConfig : mLandscapeConfig;
    }

    /** The listener of the page now open, or null. */
    public OneKeyLoginListener getOneKeyLoginListener() {
        return mLoginListener;
    }

    public boolean isFinishAfterLogin() {
        return mFinishAfterLogin;
    }

    /** The auth page has been created: reports 1000 to the OpenLoginAuthListener, once. */
    public void onAuthActivityCreated(Activity activity) {
        mAuthActivity = new WeakReference<>(activity);
        OpenLoginAuthListener listener = mOpenListener;
        mOpenListener = null;
        if (listener != null) {
            listener.getOpenLoginAuthStatus(CODE_SUCCESS, "拉起授权页成功");
        }
    }

    /** The auth page is gone. */
    public void onAuthActivityDestroyed(Activity activity) {
        if (mAuthActivity.get() == activity) {
            mAuthActivity = new WeakReference<>(null);
            if (activity.isChangingConfigurations()) {
                return; // recreated right away, keeps its listener
            }
            mLoginListener = null;
            mOpenListener = null;
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    private void log(String message) {
        if (mDebug) {
            Log.d(TAG, message);
        }
    }
}
