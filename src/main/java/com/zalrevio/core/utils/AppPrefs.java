/*
 * Declares the app's persisted settings as getter and setter pairs. Through @AllFavor, the Favor
 * library backs each pair with one stored preference, and PrefsHelper.getPrefs(AppPrefs.class)
 * hands out the implementation, as DaemonAtyHelper uses it.
 */
package com.zalrevio.core.utils;

import com.cocosw.favor.AllFavor;
import com.cocosw.favor.Default;

@AllFavor
public interface AppPrefs {
    String getBusinessID();

    void setBusinessID(String businessID);

    String getSdkArgs();

    void setSdkArgs(String sdkArgs);

    @Default("true")
    boolean isUseX5Engine();

    void setUseX5Engine(boolean useX5Engine);

    @Default("true")
    boolean isOpenSplash();

    void setOpenSplash(boolean openSplash);

    @Default("true")
    boolean isOpenSentry();

    void setOpenSentry(boolean openSentry);

    /**
     * Reads as -1 until a zoom value has been saved.
     */
    @Default("-1")
    int getWebTextZoom();

    void setWebTextZoom(int webTextZoom);

    void setAdsConfig(String value);

    String getAdsConfig();

    void setAdsPath(String value);

    String getAdsPath();

    int getGuideValue();

    void setGuideValue(int newValue);

    @Default("")
    String getDebugUrl();

    void setDebugUrl(String value);

    /**
     * DaemonAtyHelper.loadUrl compares this with the app's version name to decide whether the
     * unpacked web files are current.
     */
    String getLocalWebVersion();

    void setLocalWebVersion(String localWebVersion);

    boolean isX5Install();

    void setX5Install(boolean x5Install);

    boolean isSentryInfo();

    void setSentryInfo(boolean isSentryInfo);

    String getIdentifier();

    void setIdentifier(String identifier);
}
