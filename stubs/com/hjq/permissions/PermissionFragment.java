/*
 * Stand-in for the XXPermissions library (not served by any registry): the headless fragment
 * that asks the system and receives the answer.
 */
package com.hjq.permissions;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless support Fragment: once added it calls requestPermissions (which goes through
 * ActivityCompat.requestPermissions of its activity and routes the answer back here), reports
 * the answer to the callback and removes itself.
 */
public final class PermissionFragment extends Fragment {

    private static final String TAG = "com.hjq.permissions.PermissionFragment";
    private static final int REQUEST_CODE = 0x2b1;

    private List<String> mPermissions;
    private OnPermissionCallback mCallback;
    private boolean mRequested;

    static void launch(FragmentActivity activity, List<String> permissions, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.mPermissions = permissions;
        fragment.mCallback = callback;
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, TAG + System.identityHashCode(fragment))
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mCallback == null || mPermissions == null) {
            // Recreated by the system without a caller: nothing to report to.
            remove();
            return;
        }
        if (!mRequested) {
            mRequested = true;
            List<String> missing = new ArrayList<>();
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(requireContext(), permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                onRequestPermissionsResult(REQUEST_CODE, new String[0], new int[0]);
            } else {
                requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE || mCallback == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        OnPermissionCallback callback = mCallback;
        mCallback = null;
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : mPermissions) {
            boolean ok = isGrantedByResult(permission, permissions, grantResults)
                    || (activity != null && ContextCompat.checkSelfPermission(activity, permission)
                    == PackageManager.PERMISSION_GRANTED);
            (ok ? granted : denied).add(permission);
        }
        remove();
        if (denied.isEmpty()) {
            callback.onGranted(granted, true);
            return;
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, false);
        }
        // An empty answer means the request was interrupted, not refused for good.
        boolean never = false;
        for (String permission : permissions.length == 0 ? new ArrayList<String>() : denied) {
            // Refused and the system gives no rationale any more: "don't ask again" was chosen.
            if (activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                never = true;
                break;
            }
        }
        callback.onDenied(denied, never);
    }

    private static boolean isGrantedByResult(String permission, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    private void remove() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
