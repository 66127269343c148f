package com.zalrevio.core.utils;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import org.apache.cordova.CordovaPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions on behalf of a plugin through cordova.requestPermissions; the
 * plugin forwards its onRequestPermissionResult here. Each request gets its own request code, so
 * overlapping requests each reach their own callback.
 */
public class PermissionRequester {

    /**
     * granted() when every permission is held; denied(..) with the refused ones; cancel(..) with
     * all asked ones when the system dialog was interrupted (empty result arrays, as Android
     * reports a cancelled request).
     */
    public abstract static class Callback {
        public abstract void granted();

        public void denied(String[] permissions) {
        }

        public void cancel(String[] permissions) {
        }
    }

    private static final int BASE_REQUEST_CODE = 0x5100;

    private final CordovaPlugin plugin;
    private final SparseArray<Callback> pending = new SparseArray<>();
    private final SparseArray<String[]> asked = new SparseArray<>();
    private int nextRequestCode = BASE_REQUEST_CODE;

    public PermissionRequester(CordovaPlugin plugin) {
        this.plugin = plugin;
    }

    public void execute(Callback callback, String... permissions) {
        if (callback == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (permission != null && !plugin.cordova.hasPermission(permission)) {
                    missing.add(permission);
                }
            }
        }
        // hasPermission is always true below Android 6, so the system request is only made where
        // it exists.
        if (missing.isEmpty()) {
            callback.granted();
            return;
        }
        String[] request = missing.toArray(new String[0]);
        int requestCode;
        synchronized (pending) {
            requestCode = nextRequestCode++;
            pending.put(requestCode, callback);
            asked.put(requestCode, request);
        }
        plugin.cordova.requestPermissions(plugin, requestCode, request);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Callback callback;
        String[] request;
        synchronized (pending) {
            callback = pending.get(requestCode);
            if (callback == null) {
                return;
            }
            request = asked.get(requestCode);
            pending.remove(requestCode);
            asked.remove(requestCode);
        }
        // An interrupted request comes back with empty arrays, so the asked list is reported.
        if (permissions == null || grantResults == null || grantResults.length == 0) {
            callback.cancel(request);
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            callback.granted();
        } else {
            callback.denied(denied.toArray(new String[0]));
        }
    }
}
