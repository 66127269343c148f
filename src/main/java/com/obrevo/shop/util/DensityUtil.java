package com.obrevo.shop.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * dp/px conversion and screen size.
 */
public class DensityUtil {

    public static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Screen width in dp when inDp is true (as ShanYan's setLogBtnWidth expects), else in px.
     */
    public static int getScreenWidth(Context context, boolean inDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (inDp) {
            return (int) (metrics.widthPixels / metrics.density + 0.5f);
        }
        return metrics.widthPixels;
    }
}
