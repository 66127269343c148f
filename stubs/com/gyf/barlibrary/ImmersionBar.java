/*
 * Stand-in for the ImmersionBar 2.x library (not served by any registry): only the members this
 * app calls.
 */
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.FloatRange;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar / navigation bar styling of one activity's window. Settings are collected by the
 * builder-style calls and applied by init():
 * <ul>
 * <li>dark status bar font: SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on API 23+; below 23 (no dark icons)
 * the status bar colour is darkened by the given alpha instead (API 21-22);</li>
 * <li>navigation bar colour (a colour resource), when the navigation bar is enabled (default),
 * on API 21+.</li>
 * </ul>
 */
public class ImmersionBar {

    private final Activity mActivity;
    private boolean mDarkFont;
    private float mStatusBarAlpha;
    private boolean mNavigationBarEnable = true;
    @ColorRes
    private int mNavigationBarColorRes;

    private ImmersionBar(Activity activity) {
        mActivity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        return new ImmersionBar(activity);
    }

    /** Dark status bar icons/text; keeps the alpha given earlier for devices without them. */
    public ImmersionBar statusBarDarkFont(boolean isDarkFont) {
        return statusBarDarkFont(isDarkFont, mStatusBarAlpha);
    }

    /**
     * Dark status bar icons/text; where the system cannot draw dark icons (below API 23) the
     * status bar is darkened by statusAlpha so light icons stay readable.
     */
    public ImmersionBar statusBarDarkFont(boolean isDarkFont, @FloatRange(from = 0f, to = 1f) float statusAlpha) {
        mDarkFont = isDarkFont;
        mStatusBarAlpha = statusAlpha;
        return this;
    }

    public ImmersionBar navigationBarEnable(boolean navigationBarEnable) {
        mNavigationBarEnable = navigationBarEnable;
        return this;
    }

    public ImmersionBar navigationBarColor(@ColorRes int navigationBarColor) {
        mNavigationBarColorRes = navigationBarColor;
        return this;
    }

    /** Applies the settings to the activity's window. */
    public void init() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = mActivity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        View decor = window.getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = decor.getSystemUiVisibility();
            if (mDarkFont) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        } else if (mDarkFont && mStatusBarAlpha > 0f) {
            window.setStatusBarColor(ColorUtils.blendARGB(window.getStatusBarColor(), Color.BLACK, mStatusBarAlpha));
        }

        if (mNavigationBarEnable && mNavigationBarColorRes != 0) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setNavigationBarColor(ContextCompat.getColor(mActivity, mNavigationBarColorRes));
        }
    }
}
