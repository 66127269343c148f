package com.zalrevio.core.base;

import com.zalrevio.core.utils.StrUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Answers one JS call of a BaseCordovaPlugin through its CallbackContext.
 * <p>
 * Shapes sent to JS:
 * <ul>
 * <li>success(value): the plain value (string, object, array, boolean, number) or no value;</li>
 * <li>success(code, data): {"code":code,"data":data}, for calls that report several stages
 * (open/close, progress/done...);</li>
 * <li>every error: {"code":code,"message":message}, the shape SQLiteError already uses;
 * error(String) and defError use {@link #ERROR_DEFAULT}, paramsError {@link #ERROR_PARAMS},
 * cancel {@link #ERROR_CANCEL}; permission errors are 1100 (denied) / 1101 (cancelled).</li>
 * </ul>
 * keep(true) applies to the next answer only: after each answer the flag drops back to false,
 * so a final answer without keep releases the JS callback.
 */
public class CallbackWrapper {

    public static final int ERROR_DEFAULT = -1;
    public static final int ERROR_PARAMS = 1001;
    public static final int ERROR_CANCEL = 1002;

    private final CordovaPlugin plugin;
    private final String action;
    private final JSONArray params;
    private final CallbackContext callbackContext;
    private volatile boolean keepCallback;

    public CallbackWrapper(CordovaPlugin plugin, String action, JSONArray params,
                           CallbackContext callbackContext) {
        this.plugin = plugin;
        this.action = action;
        this.params = params;
        this.callbackContext = callbackContext;
    }

    /**
     * Whether the JS callback stays registered after the next answer.
     */
    public CallbackWrapper keep(boolean keepCallback) {
        this.keepCallback = keepCallback;
        return this;
    }

    public void success() {
        send(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(boolean message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(int message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(long message) {
        send(okNumber(message));
    }

    /**
     * {"code":code,"data":data}.
     */
    public void success(int code, Object data) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("data", data == null ? JSONObject.NULL : data);
        } catch (JSONException e) {
            Timber.e(e);
        }
        success(result);
    }

    public void success(int code, String data) {
        success(code, (Object) data);
    }

    public void error(String message) {
        error(ERROR_DEFAULT, message);
    }

    public void error(int code, String message) {
        error(errorJson(code, message));
    }

    public void error(JSONObject error) {
        Timber.e("plugin %s action %s params %s failed: %s",
                plugin == null ? null : plugin.getClass().getSimpleName(), action, params, error);
        send(new PluginResult(PluginResult.Status.ERROR, error));
    }

    public void paramsError(String message) {
        error(ERROR_PARAMS, message);
    }

    public void defError(String message) {
        error(ERROR_DEFAULT, message);
    }

    public void defError(Throwable throwable) {
        error(ERROR_DEFAULT, StrUtils.transformThrowable(throwable));
    }

    /**
     * The user backed out; sent as an error so the JS success path only sees real results.
     */
    public void cancel(String message) {
        error(ERROR_CANCEL, message);
    }

    public static JSONObject errorJson(int code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("message", message == null ? "" : message);
        } catch (JSONException e) {
            Timber.e(e);
        }
        return result;
    }

    /**
     * PluginResult has no long constructor and its float one keeps only 24 bits, so the number is
     * sent as a JSON message whose text is the plain decimal value.
     */
    private static PluginResult okNumber(final long value) {
        return new PluginResult(PluginResult.Status.OK, new JSONObject()) {
            @Override
            public String getMessage() {
                return String.valueOf(value);
            }
        };
    }

    private void send(PluginResult result) {
        if (callbackContext == null || result == null) {
            return;
        }
        result.setKeepCallback(keepCallback);
        keepCallback = false;
        callbackContext.sendPluginResult(result);
    }
}
