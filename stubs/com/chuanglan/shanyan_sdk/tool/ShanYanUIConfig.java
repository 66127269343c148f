/*
 * Stand-in for the Chuanglan Shanyan one-key login SDK (com.chuanglan.shanyan_sdk, not served by
 * any registry): a plain stand-in of the sign-in service with only the members this app calls.
 */
package com.chuanglan.shanyan_sdk.tool;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.chuanglan.shanyan_sdk.listener.ShanYanCustomInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Look of the auth page (ShanYanOneKeyActivity). Sizes and offsets are in dp, text sizes in sp.
 * Made with new ShanYanUIConfig.Builder()...build(); a setter called twice keeps the last value.
 */
public class ShanYanUIConfig {

    /** A view added to the auth page with Builder.addCustomView. */
    public static final class CustomView {
        public final View view;
        /** Finish the auth page after a click on the view. */
        public final boolean finishOnClick;
        /** Put the view in the title bar instead of the page body. */
        public final boolean inNavBar;
        public final ShanYanCustomInterface listener;

        CustomView(View view, boolean finishOnClick, boolean inNavBar, ShanYanCustomInterface listener) {
            this.view = view;
            this.finishOnClick = finishOnClick;
            this.inNavBar = inNavBar;
            this.listener = listener;
        }
    }

    // title bar
    private int navColor = Color.WHITE;
    private String navText = "";
    private int navReturnBtnWidth = 25;
    private int navReturnBtnHeight = 25;
    private int navReturnBtnOffsetX = 12;
    private int navReturnBtnOffsetY = -1;
    private Drawable navReturnImgPath;
    // page
    private Drawable authBGImgPath;
    private boolean logoHidden;
    private int numberColor = Color.BLACK;
    private int numberSize = 18;
    private int numFieldOffsetY = 170;
    private int numFieldHeight;
    private String logBtnText = "本机号码一键登录";
    private int logBtnTextColor = Color.WHITE;
    private Drawable logBtnImgPath;
    private int logBtnTextSize = 15;
    private int logBtnHeight = 45;
    private int logBtnOffsetY = 240;
    private int logBtnWidth;
    private boolean sloganHidden;
    private boolean shanYanSloganHidden;
    // privacy line
    private int privacyBaseColor = Color.GRAY;
    private int privacyNameColor = Color.parseColor("#317ce6");
    private String[] privacyText = {"同意", "和", "、", "、", "并授权获取本机号码"};
    private int privacyOffsetBottomY = 30;
    private boolean privacyState;
    private int privacyTextSize = 12;
    private String privacyCustomToastText = "请勾选同意服务条款";
    private boolean privacySmhHidden;
    private boolean checkBoxHidden;
    private boolean privacyNameUnderline;
    private boolean privacyOffsetGravityLeft;
    // extras
    private View loadingView;
    private final List<CustomView> customViews = new ArrayList<>();
    private float dialogDimAmount = 0.5f;
    private boolean fullScreen;
    private boolean statusBarHidden;
    private String enterAnim;
    private String exitAnim;

    private ShanYanUIConfig() {
    }

    public int getNavColor() { return navColor; }
    public String getNavText() { return navText; }
    public int getNavReturnBtnWidth() { return navReturnBtnWidth; }
    public int getNavReturnBtnHeight() { return navReturnBtnHeight; }
    public int getNavReturnBtnOffsetX() { return navReturnBtnOffsetX; }
    /** Negative: centred vertically in the title bar. */
    public int getNavReturnBtnOffsetY() { return navReturnBtnOffsetY; }
    public Drawable getNavReturnImgPath() { return navReturnImgPath; }
    public Drawable getAuthBGImgPath() { return authBGImgPath; }
    public boolean isLogoHidden() { return logoHidden; }
    public int getNumberColor() { return numberColor; }
    public int getNumberSize() { return numberSize; }
    public int getNumFieldOffsetY() { return numFieldOffsetY; }
    /** 0: wrap content. */
    public int getNumFieldHeight() { return numFieldHeight; }
    public String getLogBtnText() { return logBtnText; }
    public int getLogBtnTextColor() { return logBtnTextColor; }
    public Drawable getLogBtnImgPath() { return logBtnImgPath; }
    public int getLogBtnTextSize() { return logBtnTextSize; }
    public int getLogBtnHeight() { return logBtnHeight; }
    public int getLogBtnOffsetY() { return logBtnOffsetY; }
    /** 0: page width less side margins. */
    public int getLogBtnWidth() { return logBtnWidth; }
    public boolean isSloganHidden() { return sloganHidden; }
    public boolean isShanYanSloganHidden() { return shanYanSloganHidden; }
    public int getPrivacyBaseColor() { return privacyBaseColor; }
    public int getPrivacyNameColor() { return privacyNameColor; }
    /** The five privacy text parts given to setPrivacyText. */
    public String[] getPrivacyText() { return privacyText.clone(); }
    public int getPrivacyOffsetBottomY() { return privacyOffsetBottomY; }
    public boolean isPrivacyState() { return privacyState; }
    public int getPrivacyTextSize() { return privacyTextSize; }
    public String getPrivacyCustomToastText() { return privacyCustomToastText; }
    public boolean isPrivacySmhHidden() { return privacySmhHidden; }
    public boolean isCheckBoxHidden() { return checkBoxHidden; }
    public boolean isPrivacyNameUnderline() { return privacyNameUnderline; }
    public boolean isPrivacyOffsetGravityLeft() { return privacyOffsetGravityLeft; }
    public View getLoadingView() { return loadingView; }
    public List<CustomView> getCustomViews() { return Collections.unmodifiableList(customViews); }
    public float getDialogDimAmount() { return dialogDimAmount; }
    public boolean isFullScreen() { return fullScreen; }
    public boolean isStatusBarHidden() { return statusBarHidden; }
    /** Name of the app's anim resource played when the page opens, or null. */
    public String getEnterAnim() { return enterAnim; }
    /** Name of the app's anim resource played by the page it covers, or null. */
    public String getExitAnim() { return exitAnim; }

    public static class Builder {
        private final ShanYanUIConfig c = new ShanYanUIConfig();

        public Builder setNavColor(int color) { c.navColor = color; return this; }
        public Builder setNavText(String text) { c.navText = text; return this; }
        public Builder setNavReturnBtnWidth(int dp) { c.navReturnBtnWidth = dp; return this; }
        public Builder setNavReturnBtnHeight(int dp) { c.navReturnBtnHeight = dp; return this; }
        public Builder setNavReturnBtnOffsetY(int dp) { c.navReturnBtnOffsetY = dp; return this; }
        public Builder setNavReturnBtnOffsetX(int dp) { c.navReturnBtnOffsetX = dp; return this; }
        public Builder setNavReturnImgPath(Drawable drawable) { c.navReturnImgPath = drawable; return this; }
        public Builder setAuthBGImgPath(Drawable drawable) { c.authBGImgPath = drawable; return this; }
        public Builder setLogoHidden(boolean hidden) { c.logoHidden = hidden; return this; }
        public Builder setNumberColor(int color) { c.numberColor = color; return this; }
        public Builder setNumberSize(int sp) { c.numberSize = sp; return this; }
        public Builder setNumFieldOffsetY(int dp) { c.numFieldOffsetY = dp; return this; }
        public Builder setNumFieldHeight(int dp) { c.numFieldHeight = dp; return this; }
        public Builder setLogBtnText(String text) { c.logBtnText = text; return this; }
        public Builder setLogBtnTextColor(int color) { c.logBtnTextColor = color; return this; }
        public Builder setLogBtnImgPath(Drawable drawable) { c.logBtnImgPath = drawable; return this; }
        public Builder setLogBtnTextSize(int sp) { c.logBtnTextSize = sp; return this; }
        public Builder setLogBtnHeight(int dp) { c.logBtnHeight = dp; return this; }
        public Builder setLogBtnOffsetY(int dp) { c.logBtnOffsetY = dp; return this; }
        public Builder setLogBtnWidth(int dp) { c.logBtnWidth = dp; return this; }
        public Builder setSloganHidden(boolean hidden) { c.sloganHidden = hidden; return this; }
        public Builder setShanYanSloganHidden(boolean hidden) { c.shanYanSloganHidden = hidden; return this; }

        /** Colours of the privacy line: the plain text and the names of the terms. */
        public Builder setAppPrivacyColor(int baseColor, int nameColor) {
            c.privacyBaseColor = baseColor;
            c.privacyNameColor = nameColor;
            return this;
        }

        /**
         * Texts of the privacy line: before the terms, the three joiners between terms (used only
         * when more than one terms document is listed) and after the terms.
         */
        public Builder setPrivacyText(String before, String joiner1, String joiner2, String joiner3, String after) {
            c.privacyText = new String[]{before, joiner1, joiner2, joiner3, after};
            return this;
        }

        public Builder setPrivacyOffsetBottomY(int dp) { c.privacyOffsetBottomY = dp; return this; }
        /** Initial state of the "agree" check box. */
        public Builder setPrivacyState(boolean checked) { c.privacyState = checked; return this; }
        public Builder setPrivacyTextSize(int sp) { c.privacyTextSize = sp; return this; }
        /** Toast shown when login is tapped without agreeing. */
        public Builder setPrivacyCustomToastText(String text) { c.privacyCustomToastText = text; return this; }
        /** Hide the 《》 around the names of the terms. */
        public Builder setPrivacySmhHidden(boolean hidden) { c.privacySmhHidden = hidden; return this; }
        /** Hide the check box (the terms then count as agreed). */
        public Builder setCheckBoxHidden(boolean hidden) { c.checkBoxHidden = hidden; return this; }
        public Builder setPrivacyNameUnderline(boolean underline) { c.privacyNameUnderline = underline; return this; }
        /** Privacy line aligned left instead of centred. */
        public Builder setPrivacyOffsetGravityLeft(boolean left) { c.privacyOffsetGravityLeft = left; return this; }
        /** View laid over the page while the login runs; shown and hidden by the page/manager. */
        public Builder setLoadingView(View view) { c.loadingView = view; return this; }

        /**
         * Adds a view to the auth page, keeping its layout params (RelativeLayout params place it
         * in the page body).
         *
         * @param finishOnClick finish the auth page after a click on it
         * @param inNavBar      put it in the title bar instead of the body
         * @param listener      click listener, or null
         */
        public Builder addCustomView(View view, boolean finishOnClick, boolean inNavBar, ShanYanCustomInterface listener) {
            if (view != null) {
                c.customViews.add(new CustomView(view, finishOnClick, inNavBar, listener));
            }
            return this;
        }

        public Builder setDialogDimAmount(float amount) { c.dialogDimAmount = amount; return this; }
        public Builder setFullScreen(boolean fullScreen) { c.fullScreen = fullScreen; return this; }
        public Builder setStatusBarHidden(boolean hidden) { c.statusBarHidden = hidden; return this; }

        /** Names of the app's anim resources for opening the page (e.g. "in_from_right"). */
        public Builder setActivityTranslateAnim(String enterAnim, String exitAnim) {
            c.enterAnim = enterAnim;
            c.exitAnim = exitAnim;
            return this;
        }

        public ShanYanUIConfig build() {
            return c;
        }
    }
}
