package com.obrevo.shop.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests made on behalf of an activity, answered through a listener.
 * <p>
 * Below Android M, or when every permission is already granted, the listener hears
 * {@link OnPermissionListener#onPermissionGranted()} at once. Otherwise the system dialog is
 * shown with {@link ActivityCompat#requestPermissions} and the listener is kept under the request
 * code until the activity forwards its result to
 * {@link #onRequestPermissionsResult(Activity, int, String[], int[])}; each listener is called
 * once, then dropped.
 */
public final class LCPermissionUtils {

    /**
     * Pending requests by request code. A new request with the same code replaces the old one.
     */
    private static final SparseArray<PendingRequest> sPending = new SparseArray<>();

    private LCPermissionUtils() {
    }

    public interface OnPermissionListener {
        void onPermissionGranted();

        /**
         * @param deniedPermissions the permissions that were not granted
         * @param never             true when at least one of them was denied for good ("don't ask
         *                          again"), so the system dialog will not show again and only the
         *                          app's settings page can grant it
         */
        void onPermissionDenied(String[] deniedPermissions, boolean never);
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions,
                                          OnPermissionListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || notGranted(activity, permissions).isEmpty()) {
            sPending.remove(requestCode);
            if (listener != null) {
                listener.onPermissionGranted();
            }
            return;
        }
        sPending.put(requestCode, new PendingRequest(permissions, listener));
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * To be called from the activity's onRequestPermissionsResult. Results for request codes that
     * were not asked through this class are ignored.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        PendingRequest pending = sPending.get(requestCode);
        if (pending == null) {
            return;
        }
        sPending.remove(requestCode);

        List<String> denied = new ArrayList<>();
        boolean interrupted = permissions == null || permissions.length == 0;
        if (interrupted) {
            // The request was interrupted: nothing was granted.
            for (String permission : pending.permissions) {
                denied.add(permission);
            }
        } else {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults == null || i >= grantResults.length
                        || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                }
            }
        }

        if (pending.listener == null) {
            return;
        }
        if (denied.isEmpty()) {
            pending.listener.onPermissionGranted();
        } else {
            boolean never = false;
            for (String permission : interrupted ? new ArrayList<String>() : denied) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    never = true;
                    break;
                }
            }
            pending.listener.onPermissionDenied(denied.toArray(new String[0]), never);
        }
    }

    private static List<String> notGranted(Activity activity, String[] permissions) {
        List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                result.add(permission);
            }
        }
        return result;
    }

    private static final class PendingRequest {
        final String[] permissions;
        final OnPermissionListener listener;

        PendingRequest(String[] permissions, OnPermissionListener listener) {
            this.permissions = permissions;
            this.listener = listener;
        }
    }
}
