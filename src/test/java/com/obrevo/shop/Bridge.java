package com.obrevo.shop;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays cordova.js's part, as a WebView under Robolectric runs no script: a plugin call (service,
 * action, JSON arguments) goes through the host's PluginManager by the same steps as its exec(),
 * and every answer the plugin sends back is recorded.
 */
final class Bridge {

    private Bridge() {
    }

    static List<PluginResult> call(CordovaActivity host, String service, String action, String rawArgs) throws JSONException {
        CordovaWebView webView = ReflectionHelpers.getField(host, "appView");
        List<PluginResult> answers = new CopyOnWriteArrayList<>();
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        if (plugin == null) {
            answers.add(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return answers;
        }
        CallbackContext callback = new CallbackContext(service + System.nanoTime(), webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answers.add(result);
                super.sendPluginResult(result);
            }
        };
        try {
            if (!plugin.execute(action, rawArgs, callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            callback.error(e.getMessage());
        }
        return answers;
    }
}
