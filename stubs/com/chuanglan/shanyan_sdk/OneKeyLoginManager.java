/*
 * Stand-in for the Chuanglan Shanyan one-key login SDK (com.chuanglan.shanyan_sdk, not served by
 * any registry): a plain stand-in of the sign-in service with only the members this app calls.
 * There is no carrier gateway: the "token" it hands out is a stand-in carrier token,
 * "sim:" + the device's line 1 number (TelephonyManager.getLine1Number), which a server
 * stand-in can resolve back to the phone number.
 */
package com.chuanglan.shanyan_sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
 * 1023 no ready SIM card or no readable number.
 */
public final class OneKeyLoginManager {

    public static final int CODE_SUCCESS = 1000;
    public static final int CODE_USER_CANCEL = 1011;
    public static final int CODE_INIT_USABLE = 1022;
    public static final int CODE_UNUSABLE = 1023;

    private static final String TAG = "OneKeyLoginManager";
    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();

    private Context mContext;
    private int mInitCode;
    private boolean mDebug;
    private ShanYanUIConfig mConfig;
    private OpenLoginAuthListener mOpenListener;
    private OneKeyLoginListener mLoginListener;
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
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        boolean ready = tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        mInitCode = ready ? CODE_INIT_USABLE : CODE_UNUSABLE;
        String message = ready ? "初始化成功，可使用一键登录" : "SIM卡不可用，无法使用一键登录";
        log("init appId=" + appId + " code=" + mInitCode);
        if (listener != null) {
            listener.getInitStatus(mInitCode, message);
        }
    }

    /** Sets the look of the auth page (the stand-in has no landscape page: the second one is unused). */
    public void setAuthThemeConfig(ShanYanUIConfig portraitConfig, ShanYanUIConfig landscapeConfig) {
        mConfig = portraitConfig;
    }

    /**
     * Opens the auth page. openListener gets 1000 once the page has opened, or 1023 right away
     * when one-key login is not usable; loginListener gets the page's outcome. The app finishes
     * the page with finishAuthActivity() (finishAfterLogin is unused).
     */
    public void openLoginAuth(boolean finishAfterLogin, OpenLoginAuthListener openListener,
                              OneKeyLoginListener loginListener) {
        if (mInitCode != CODE_INIT_USABLE) {
            log("openLoginAuth refused: " + mInitCode);
            if (openListener != null) {
                openListener.getOpenLoginAuthStatus(CODE_UNUSABLE, "SIM卡不可用，无法使用一键登录");
            }
            return;
        }
        mOpenListener = openListener;
        mLoginListener = loginListener;
        Intent intent = new Intent(mContext, ShanYanOneKeyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /** Closes the auth page, if open (no 1011 is reported). */
    public void finishAuthActivity() {
        Activity activity = mAuthActivity.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Shows or hides the loading view given to the auth page's config. */
    public void setLoadingVisibility(boolean visible) {
        mConfig.getLoadingView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // ---- used by the stand-in auth page (ShanYanOneKeyActivity) ------------------------------

    /** The config the auth page is built from. */
    public ShanYanUIConfig getAuthThemeConfig() {
        return mConfig;
    }

    /** The listener of the page now open, or null. */
    public OneKeyLoginListener getOneKeyLoginListener() {
        return mLoginListener;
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
        }
    }

    private void log(String message) {
        if (mDebug) {
            Log.d(TAG, message);
        }
    }
}
