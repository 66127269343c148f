package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import com.valravel.updatelibrary.util.InstallUtil;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

import timber.log.Timber;

public class SystemHelper {

    private static final String PREF_WEBVIEW = "webview";
    /** Manifest application meta-data naming the store/channel this build is published in. */
    private static final String META_CHANNEL = "CHANNEL";

    /**
     * Settles the Cordova "webview" preference before the web view is made. An engine named in
     * the config xml is kept while AppPrefs.useX5Engine allows a non-system engine and its class
     * is packaged; otherwise the system engine is set, so makeWebView never fails on a missing
     * engine class.
     */
    public static void autoSetWebViewEngine(CordovaPreferences preferences) {
        if (preferences == null) {
            return;
        }
        String systemEngine = SystemWebViewEngine.class.getCanonicalName();
        String engine = preferences.getString(PREF_WEBVIEW, systemEngine);
        if (systemEngine.equals(engine)) {
            return;
        }
        boolean useCustomEngine = PrefsHelper.getPrefs(AppPrefs.class).isUseX5Engine();
        if (useCustomEngine) {
            try {
                Class.forName(engine);
                return;
            } catch (ClassNotFoundException e) {
                Timber.e("web view engine %s not found, using the system engine", engine);
            }
        }
        preferences.set(PREF_WEBVIEW, systemEngine);
    }

    /**
     * Sets the text zoom (percent) of the engine's web view: an android.webkit.WebView directly,
     * any other engine view through its own getSettings().setTextZoom(int).
     *
     * @throws Exception when the view offers no such settings
     */
    public static void setWebTextZoom(View webView, int textZoom) throws Exception {
        if (webView instanceof WebView) {
            ((WebView) webView).getSettings().setTextZoom(textZoom);
            return;
        }
        Method getSettings = webView.getClass().getMethod("getSettings");
        Object settings = getSettings.invoke(webView);
        Method setTextZoom = settings.getClass().getMethod("setTextZoom", int.class);
        setTextZoom.invoke(settings, textZoom);
    }

    /**
     * The app's versionName, or "" when it cannot be read; never null.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
            return "";
        }
    }

    /**
     * The channel written in the manifest's application meta-data "CHANNEL", or "" when the build
     * names none; never null.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object channel = info.metaData == null ? null : info.metaData.get(META_CHANNEL);
            return channel == null ? "" : String.valueOf(channel);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
            return "";
        }
    }

    /** Hands the apk to the system package installer. */
    public static void installApk(Activity activity, File apkFile) {
        InstallUtil.installApk(activity, apkFile);
    }
}
