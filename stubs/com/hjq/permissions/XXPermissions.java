/*
 * Stand-in for the XXPermissions library (not served by any registry): only the members this
 * app calls.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission request: XXPermissions.with(activity or fragment).permission(..).request(cb).
 * Permissions already granted are reported at once through onGranted(list, true); otherwise the
 * system is asked from a headless support Fragment (PermissionFragment) added to the activity,
 * which receives onRequestPermissionsResult and reports to the callback.
 */
public final class XXPermissions {

    private final FragmentActivity mActivity;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            throw new IllegalArgumentException("XXPermissions needs a FragmentActivity, got " + activity);
        }
        mActivity = (FragmentActivity) activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public static XXPermissions with(Fragment fragment) {
        return new XXPermissions(fragment.getActivity());
    }

    /** Adds a permission (a Manifest.permission name) to the request. */
    public XXPermissions permission(String permission) {
        if (permission != null && !mPermissions.contains(permission)) {
            mPermissions.add(permission);
        }
        return this;
    }

    /** Checks the permissions and asks the system for those not granted yet. */
    public void request(OnPermissionCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        List<String> permissions = new ArrayList<>(mPermissions);
        if (isGranted(mActivity, permissions)) {
            callback.onGranted(permissions, true);
            return;
        }
        PermissionFragment.launch(mActivity, permissions, callback);
    }

    /** True when every permission in the list is granted to the app. */
    public static boolean isGranted(android.content.Context context, List<String> permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Opens the app's page in the system settings, where the user can grant permissions. */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
