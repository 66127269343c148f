/*
 * Stand-in for the NotchScreenTool library (com.smarx.notchlib, not served by any registry):
 * only the members this app calls.
 */
package com.smarx.notchlib;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/** Types of the notch (display cutout) query made through NotchScreenManager. */
public interface INotchScreen {

    /** Receives the result of NotchScreenManager.getNotchInfo, once, on the main thread. */
    interface NotchScreenCallback {
        void onResult(NotchScreenInfo info);
    }

    /** What the query found. */
    class NotchScreenInfo {
        /** True when the screen has at least one cutout. */
        public boolean hasNotch;
        /** The cutouts' bounding rectangles in window pixels; empty when there is no notch. */
        public List<Rect> notchRects = new ArrayList<>();
    }
}
