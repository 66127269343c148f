/*
 * Stand-in for the Chuanglan Shanyan one-key login SDK (com.chuanglan.shanyan_sdk, not served by
 * any registry): a plain stand-in of the sign-in service with only the members this app calls.
 */
package com.chuanglan.shanyan_sdk.tool;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.chuanglan.shanyan_sdk.listener.ShanYanCustomInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Look of the auth page (ShanYanOneKeyActivity). Sizes and offsets are in dp, text sizes in sp.
 * Made with new ShanYanUIConfig.Builder()...build(); a setter called twice keeps the last value.
 * The stand-in page has no title text, logo, slogans, check box, full-screen or dimmed window,
 * opening animation, or left-aligned or plain-named privacy line: the setters of those keep
 * nothing.
 */
public class ShanYanUIConfig {

    /** A view added to the page body with Builder.addCustomView. */
    public static final class CustomView {
        public final View view;
        public final ShanYanCustomInterface listener;

        CustomView(View view, ShanYanCustomInterface listener) {
            this.view = view;
            this.listener = listener;
        }
    }

    // title bar
    private int navColor;
    private int navReturnBtnWidth;
    private int navReturnBtnHeight;
    private int navReturnBtnOffsetX;
    private int navReturnBtnOffsetY;
    private Drawable navReturnImgPath;
    // page
    private Drawable authBGImgPath;
    private int numberColor;
    private int numberSize;
    private int numFieldOffsetY;
    private int numFieldHeight;
    private String logBtnText;
    private int logBtnTextColor;
    private Drawable logBtnImgPath;
    private int logBtnTextSize;
    private int logBtnHeight;
    private int logBtnOffsetY;
    private int logBtnWidth;
    // privacy line
    private int privacyBaseColor;
    private int privacyNameColor;
    private String privacyBefore;
    private String privacyAfter;
    private int privacyOffsetBottomY;
    private int privacyTextSize;
    private boolean privacyNameUnderline;
    // extras
    private View loadingView;
    private final List<CustomView> customViews = new ArrayList<>();

    private ShanYanUIConfig() {
    }

    public int getNavColor() { return navColor; }
    public int getNavReturnBtnWidth() { return navReturnBtnWidth; }
    public int getNavReturnBtnHeight() { return navReturnBtnHeight; }
    public int getNavReturnBtnOffsetX() { return navReturnBtnOffsetX; }
    public int getNavReturnBtnOffsetY() { return navReturnBtnOffsetY; }
    public Drawable getNavReturnImgPath() { return navReturnImgPath; }
    public Drawable getAuthBGImgPath() { return authBGImgPath; }
    public int getNumberColor() { return numberColor; }
    public int getNumberSize() { return numberSize; }
    public int getNumFieldOffsetY() { return numFieldOffsetY; }
    public int getNumFieldHeight() { return numFieldHeight; }
    public String getLogBtnText() { return logBtnText; }
    public int getLogBtnTextColor() { return logBtnTextColor; }
    public Drawable getLogBtnImgPath() { return logBtnImgPath; }
    public int getLogBtnTextSize() { return logBtnTextSize; }
    public int getLogBtnHeight() { return logBtnHeight; }
    public int getLogBtnOffsetY() { return logBtnOffsetY; }
    public int getLogBtnWidth() { return logBtnWidth; }
    public int getPrivacyBaseColor() { return privacyBaseColor; }
    public int getPrivacyNameColor() { return privacyNameColor; }
    /** The text before the name of the terms. */
    public String getPrivacyBefore() { return privacyBefore; }
    /** The text after the name of the terms. */
    public String getPrivacyAfter() { return privacyAfter; }
    public int getPrivacyOffsetBottomY() { return privacyOffsetBottomY; }
    public int getPrivacyTextSize() { return privacyTextSize; }
    public boolean isPrivacyNameUnderline() { return privacyNameUnderline; }
    public View getLoadingView() { return loadingView; }
    public List<CustomView> getCustomViews() { return Collections.unmodifiableList(customViews); }

    public static class Builder {
        private final ShanYanUIConfig config = new ShanYanUIConfig();

        public Builder setNavColor(int color) { config.navColor = color; return this; }
        public Builder setNavText(String text) { return this; }
        public Builder setNavReturnBtnWidth(int dp) { config.navReturnBtnWidth = dp; return this; }
        public Builder setNavReturnBtnHeight(int dp) { config.navReturnBtnHeight = dp; return this; }
        public Builder setNavReturnBtnOffsetY(int dp) { config.navReturnBtnOffsetY = dp; return this; }
        public Builder setNavReturnBtnOffsetX(int dp) { config.navReturnBtnOffsetX = dp; return this; }
        public Builder setNavReturnImgPath(Drawable drawable) { config.navReturnImgPath = drawable; return this; }
        public Builder setAuthBGImgPath(Drawable drawable) { config.authBGImgPath = drawable; return this; }
        public Builder setLogoHidden(boolean hidden) { return this; }
        public Builder setNumberColor(int color) { config.numberColor = color; return this; }
        public Builder setNumberSize(int sp) { config.numberSize = sp; return this; }
        public Builder setNumFieldOffsetY(int dp) { config.numFieldOffsetY = dp; return this; }
        public Builder setNumFieldHeight(int dp) { config.numFieldHeight = dp; return this; }
        public Builder setLogBtnText(String text) { config.logBtnText = text; return this; }
        public Builder setLogBtnTextColor(int color) { config.logBtnTextColor = color; return this; }
        public Builder setLogBtnImgPath(Drawable drawable) { config.logBtnImgPath = drawable; return this; }
        public Builder setLogBtnTextSize(int sp) { config.logBtnTextSize = sp; return this; }
        public Builder setLogBtnHeight(int dp) { config.logBtnHeight = dp; return this; }
        public Builder setLogBtnOffsetY(int dp) { config.logBtnOffsetY = dp; return this; }
        public Builder setLogBtnWidth(int dp) { config.logBtnWidth = dp; return this; }
        public Builder setSloganHidden(boolean hidden) { return this; }
        public Builder setShanYanSloganHidden(boolean hidden) { return this; }

        /** Colours of the privacy line: the plain text and the name of the terms. */
        public Builder setAppPrivacyColor(int baseColor, int nameColor) {
            config.privacyBaseColor = baseColor;
            config.privacyNameColor = nameColor;
            return this;
        }

        /**
         * Texts of the privacy line: before the terms, the three joiners between terms (unused:
         * the stand-in lists one terms document) and after the terms.
         */
        public Builder setPrivacyText(String before, String joiner1, String joiner2, String joiner3, String after) {
            config.privacyBefore = before;
            config.privacyAfter = after;
            return this;
        }

        public Builder setPrivacyOffsetBottomY(int dp) { config.privacyOffsetBottomY = dp; return this; }
        public Builder setPrivacyState(boolean checked) { return this; }
        public Builder setPrivacyTextSize(int sp) { config.privacyTextSize = sp; return this; }
        public Builder setPrivacyCustomToastText(String text) { return this; }
        public Builder setPrivacySmhHidden(boolean hidden) { return this; }
        public Builder setCheckBoxHidden(boolean hidden) { return this; }
        public Builder setPrivacyNameUnderline(boolean underline) { config.privacyNameUnderline = underline; return this; }
        public Builder setPrivacyOffsetGravityLeft(boolean left) { return this; }
        /** View laid over the page while the login runs; shown and hidden by the page/manager. */
        public Builder setLoadingView(View view) { config.loadingView = view; return this; }

        /**
         * Adds a view to the page body, keeping its RelativeLayout params.
         *
         * @param finishOnClick unused (the app finishes the page itself)
         * @param inNavBar      unused (the views go in the body)
         * @param listener      click listener, or null
         */
        public Builder addCustomView(View view, boolean finishOnClick, boolean inNavBar, ShanYanCustomInterface listener) {
            config.customViews.add(new CustomView(view, listener));
            return this;
        }

        public Builder setDialogDimAmount(float amount) { return this; }
        public Builder setFullScreen(boolean fullScreen) { return this; }
        public Builder setStatusBarHidden(boolean hidden) { return this; }
        public Builder setActivityTranslateAnim(String enterAnim, String exitAnim) { return this; }

        public ShanYanUIConfig build() {
            return config;
        }
    }
}
