package com.obrevo.shop.util;

/**
 * Process-wide flags.
 */
public class Utils {

    /**
     * True while the merchant order screen (NavigationActivity) is paused, i.e. the app is not in
     * the foreground there.
     */
    private static volatile boolean sBackground;

    public static void setBackground(boolean background) {
        sBackground = background;
    }
}
