/*
 * attach puts one widget per activity into a shared map and subscribes it to the default EventBus,
 * and a lifecycle callback undoes both when that activity is destroyed. Each posted Params reaches
 * onParams on the main thread, which creates the text view on the first show, adds it to the top
 * of the window's decor view at status bar height, and afterwards only changes its text and
 * visibility. Hiding never removes the view, so later shows reuse it.
 */
package com.zalrevio.plugin.utils;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A line of text over the status bar of one activity (the web app's setStatusBarText and
 * clearStatusBarText). It follows the Params posted on the EventBus until the activity is
 * destroyed.
 */
public class TopWidget {

    /** What the bar shows; show=false hides it. */
    public static class Params {
        public boolean show;
        public String text;
    }

    /** One widget an activity, however often its plugins are made anew (each page load). */
    private static final Map<Activity, TopWidget> ATTACHED = new WeakHashMap<>();

    private final Activity activity;
    /**
     * Null until the first shown Params; after that it stays in the window for the widget's life.
     */
    private TextView textView;

    private TopWidget(Activity activity) {
        this.activity = activity;
    }

    /** Shows the posted texts on activity from now until it is destroyed. */
    public static void attach(final Activity activity) {
        // Made before the lock; if the activity is already attached this instance is simply
        // dropped without being subscribed.
        final TopWidget widget = new TopWidget(activity);
        synchronized (ATTACHED) {
            if (ATTACHED.containsKey(activity)) {
                return;
            }
            ATTACHED.put(activity, widget);
        }
        EventBus.getDefault().register(widget);
        activity.getApplication().registerActivityLifecycleCallbacks(new LifecycleAdapter() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                // The callback hears about every activity of the application, so only this
                // activity's destruction ends the widget.
                if (destroyed == activity) {
                    synchronized (ATTACHED) {
                        ATTACHED.remove(activity);
                    }
                    EventBus.getDefault().unregister(widget);
                    // Removing itself keeps the application from holding the callback, and through
                    // it the widget and activity, after the activity is gone.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    /**
     * MAIN delivers on the main thread whatever thread posted, so the view is only touched there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onParams(Params params) {
        if (!params.show) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            return;
        }
        if (textView == null) {
            textView = new TextView(activity);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            // ARGB black at alpha 0xCC, about 80% opaque, so the page shows faintly through.
            textView.setBackgroundColor(0xCC000000);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setSingleLine(true);
            // If the system dimension is missing the id is 0 and the bar falls back to the text's
            // own height.
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : ViewGroup.LayoutParams.WRAP_CONTENT;
            ((ViewGroup) activity.getWindow().getDecorView()).addView(textView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        }
        textView.setText(params.text);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Empty bodies let the anonymous subclass in attach override only onActivityDestroyed, which
     * stays abstract here.
     */
    private abstract static class LifecycleAdapter implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
