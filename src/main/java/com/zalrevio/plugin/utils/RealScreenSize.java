package com.zalrevio.plugin.utils;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

/** The full size in pixels of the display an activity is shown on, system bars included. */
public class RealScreenSize {

    /** Set by init: x is the width, y the height. */
    public static Point region = new Point();

    public static void init(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        region = point;
    }
}
