package com.zalrevio.plugin.utils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PermissionRequester;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The web app's checkPermission: [0] a permission name or an array of them ("CAMERA" is short for
 * "android.permission.CAMERA"). Missing permissions are asked for; the answer is ok() when all are
 * held, else the plugin's permission errors (1100 denied, 1101 cancelled, with the names).
 */
public class PermissionChecker {

    private static final String PREFIX = "android.permission.";

    public static void execute(BaseCordovaPlugin plugin, JSONArray params, final CallbackWrapper callback) {
        JSONArray array = params.optJSONArray(0);
        if (array == null) {
            array = new JSONArray().put(params.optString(0));
        }
        List<String> permissions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String name = array.optString(i).trim();
            if (!name.isEmpty()) {
                permissions.add(name.contains(".") ? name : PREFIX + name);
            }
        }
        if (permissions.isEmpty()) {
            callback.paramsError("permissions不能为空");
            return;
        }
        plugin.requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                callback.success();
            }
        }, permissions.toArray(new String[0]));
    }
}
