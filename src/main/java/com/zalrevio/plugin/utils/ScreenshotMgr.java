/*
 * Watches the internal and external image collections of the media store through content observers
 * that run on the main thread, and on each change looks up the newest image of that collection.
 * register must come before any report and unregister stops them; both change the observers and
 * callback, which check also reads along with lastPath, so all three are touched only under the
 * object's lock. A path is passed to the callback only if it contains a screenshot keyword and
 * differs from the last one reported.
 */
package com.zalrevio.plugin.utils;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Tells when the user takes a screenshot: watches the media store for new images and reports the
 * newest one whose path names a screenshot, once per path.
 */
public class ScreenshotMgr {

    public interface Callback {
        void onScreenshot(String path);
    }

    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screencap", "截屏", "截图"};
    private static final Uri[] URIS = {MediaStore.Images.Media.INTERNAL_CONTENT_URI,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI};

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ContentObserver[] observers;
    private Callback callback;
    /**
     * Only the most recent reported path is kept, so the same newest image seen again through the
     * other collection or a later change is not reported twice.
     */
    private String lastPath;

    public ScreenshotMgr(Activity activity) {
        this.activity = activity;
    }

    /** Replaces any earlier callback. */
    public synchronized void register(Callback callback) {
        this.callback = callback;
        // A second register only swaps the callback, so the observers are never registered twice.
        if (observers != null) {
            return;
        }
        observers = new ContentObserver[URIS.length];
        for (int i = 0; i < URIS.length; i++) {
            final Uri uri = URIS[i];
            // The handler is bound to the main looper, so onChange, and with it the query in
            // check, runs on the main thread.
            observers[i] = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    check(uri);
                }
            };
            // true also counts changes to single items under the collection, such as one new image
            // row.
            activity.getContentResolver().registerContentObserver(uri, true, observers[i]);
        }
    }

    public synchronized void unregister() {
        callback = null;
        if (observers != null) {
            for (ContentObserver observer : observers) {
                activity.getContentResolver().unregisterContentObserver(observer);
            }
            // Cleared so a later register sets the observers up again.
            observers = null;
        }
    }

    private void check(Uri uri) {
        String path = null;
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA},
                    null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (SecurityException e) {
            // no storage permission: nothing can be told
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Callback target;
        // The callback is fetched under the lock but called after it is released, so it never
        // holds up register or unregister on another thread.
        synchronized (this) {
            if (path == null || path.equals(lastPath) || !isScreenshot(path)) {
                return;
            }
            lastPath = path;
            target = callback;
        }
        if (target != null) {
            target.onScreenshot(path);
        }
    }

    private static boolean isScreenshot(String path) {
        // Locale.ROOT keeps lowering independent of the device language, e.g. "SCREENSHOT_1.PNG"
        // always becomes "screenshot_1.png" and matches.
        String lower = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
