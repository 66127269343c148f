/*
 * Handles app-level bridge actions for the web layer and pushes native events back to it. connect
 * stores one callback that onCoreEvent reuses for every CoreEvent received from EventBus until
 * close clears it. Other actions act on the web view on the UI thread, store flags in AppPrefs,
 * finish the activity, or report the web directory and SDK configuration read from manifest
 * meta-data. initialize registers with EventBus and loads AppPrefs, and onDestroy unregisters.
 * remapUri rewrites URIs whose path starts with /app_web to file URIs.
 */
package com.zalrevio.plugin;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import java.io.File;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MicCore extends BaseCordovaPlugin {
    /**
     * Path prefix that remapUri strips before building a file URI.
     */
    public static final String REMAP = "/app_web";
    /**
     * Set by connect, cleared by close, and read by onCoreEvent to push events; it holds at most
     * one callback at a time.
     */
    private CallbackWrapper activeCallback;
    private AppPrefs appPrefs;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registration lets EventBus deliver events to onCoreEvent. It must be paired with the
        // unregister call in onDestroy.
        EventBus.getDefault().register(this);
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, final JSONArray params, final CallbackWrapper callback) throws JSONException {
        Action actionEnum;
        try {
            // The action string must match an enum constant exactly, including case. Any other
            // name returns false, so this plugin does not handle it.
            actionEnum = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            return false;
        }

        switch (actionEnum) {
            case connect:
                activeCallback = callback;
                // A second connect replaces the earlier callback, so events are only sent to the
                // most recent caller.
                callback.keep(true).success("connect success!");
                break;
            case close:
                // After close, incoming events are logged and dropped by onCoreEvent.
                activeCallback = null;
                callback.success("close connection!");
                break;
            case keepScreenOn:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The web view may only be changed on the UI thread, so the reply is also
                        // sent from there. A missing argument clears the flag.
                        webView.getView().setKeepScreenOn(params.optBoolean(0, false));
                        callback.success();
                    }
                });
                break;
            case sentryLogSwitch:
                // The stored flag is the inverse of the argument: passing true stores false, and
                // passing nothing stores true.
                appPrefs.setOpenSentry(!params.optBoolean(0, false));
                final JSONObject optionSwitches = params.optJSONObject(1);
                // The optional second argument only updates the info setting when it is present.
                if (optionSwitches!=null){
                    appPrefs.setSentryInfo(optionSwitches.optBoolean("info_switch_on", false));
                }
                callback.success();
                break;
            case saveBusiness:
                appPrefs.setBusinessID(params.optString(0));
                callback.success();
                break;
            case stopSplashMonitor:
                // This uses the same inversion as sentryLogSwitch: passing true stores false.
                appPrefs.setOpenSplash(!params.optBoolean(0, false));
                callback.success();
                break;
            case closeSplashScreen:
                // Only allowed when the app's boolean resource NOT_CHECK_SPLASH_SCREEN is true; in
                // that case it posts CoreEvent code 100 with "userClose".
                if (ResFinder.bool(activity, "NOT_CHECK_SPLASH_SCREEN")) {
                    CoreEvent.post(100, "userClose");
                    callback.success();
                } else {
                    callback.defError("NOT_CHECK_SPLASH_SCREEN is FALSE");
                }
                break;
            case setTextZoom:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Defaults to 100. The value is saved to AppPrefs only after
                        // setWebTextZoom succeeds.
                        int textZoom = params.optInt(0, 100);
                        try {
                            SystemHelper.setWebTextZoom(webView.getView(), textZoom);
                            appPrefs.setWebTextZoom(textZoom);
                            callback.success();
                        } catch (Exception e) {
                            callback.error(e.toString());
                        }
                    }
                });
                break;
            case exitSdk:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // No reply is sent for this action.
                        activity.finish();
                    }
                });
                break;
            case getWebPath:
                String webPath = FileManager.getWwwDir(activity);
                String identifier = appPrefs.getIdentifier();
                // When an identifier is stored, it is appended as a subdirectory, so identifier
                // "abc" yields <wwwDir>/abc.
                if (TextUtils.isEmpty(identifier)) {
                    callback.success(webPath);
                } else {
                    File sdkPath = new File(webPath, identifier);
                    callback.success(sdkPath.getAbsolutePath());
                }
                break;
            case getSdkConfig:
                getSdkConfig(callback);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Reads sdkVersionCode from the application's meta-data and removes the first "v", so "v2.3"
     * becomes "2.3". Any failure leaves it null, and the reply then reports isSdk false with an
     * empty version and empty sdkArgs.
     */
    private void getSdkConfig(CallbackWrapper callback) {
        String sdkVersionCode = null;
        try {
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = applicationInfo.metaData;
            if (meta != null) {
                sdkVersionCode = meta.getString("sdkVersionCode");
                if (sdkVersionCode != null) {
                    sdkVersionCode = sdkVersionCode.replaceFirst("v", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject result = new JSONObject();
        try {
            if (TextUtils.isEmpty(sdkVersionCode)) {
                result.put("isSdk", false);
                result.put("sdkVersionCode", "");
                result.put("sdkArgs", new JSONObject());
            } else {
                result.put("isSdk", true);
                result.put("sdkVersionCode", sdkVersionCode);
                // If the stored sdkArgs text is not valid JSON, the exception is caught and the
                // reply is still sent, holding only isSdk and sdkVersionCode.
                result.put("sdkArgs", new JSONObject(appPrefs.getSdkArgs()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        callback.success(result);
    }

    /**
     * Delivered on the main thread. The reply is a JSON array of the event code followed by its
     * args, for example [100, "userClose"].
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        if (activeCallback == null) {
            Timber.e("activeCallback is null");
            return;
        }
        JSONArray array = new JSONArray();
        array.put(event.code);

        if (event.args != null) {
            for (Object ext : event.args) {
                array.put(ext);
            }
        }
        activeCallback.keep(true).success(array);
    }

    @Override
    public Uri remapUri(Uri uri) {
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path) && path.startsWith(REMAP)) {
            String afterRemaped = path.replaceFirst(REMAP, "");
            return Uri.parse("file://" + afterRemaped);
        }
        return super.remapUri(uri);
    }

    /**
     * Constant names are the exact action strings accepted by onExecute, so renaming one changes
     * the JavaScript API.
     */
    private enum Action {
        connect, close, keepScreenOn, sentryLogSwitch, saveBusiness, stopSplashMonitor,
        closeSplashScreen, setTextZoom, exitSdk, getWebPath, getSdkConfig
    }
}
