package com.zalrevio.core;

import android.content.Context;

import com.zalrevio.core.base.CallbackWrapper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the older plugins: execute is routed to onExecute, and the helpers below answer a
 * CallbackContext in the same shapes as {@link CallbackWrapper}:
 * <ul>
 * <li>success(cbc[, value]): the plain value or no value;</li>
 * <li>every error: {"code":code,"message":message}, {@link CallbackWrapper#ERROR_DEFAULT} when
 * no code is given;</li>
 * <li>callback(code, cbc, keep, data...): {"code":code,"data":data} sent as success, so one JS
 * callback can follow several stages (start, progress, finish...). No data gives "data":null, one
 * item is sent as it is, several items as a JSON array in the order given, e.g.
 * {"code":4,"data":[params,current,total]}.</li>
 * </ul>
 * keepCallback applies to callback only; success and error release the JS callback.
 */
public class MCordovaPlugin extends CordovaPlugin {

    /**
     * The simple class name; subclasses may hide it with their own constant.
     */
    protected final String TAG = getClass().getSimpleName();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        return onExecute(action, args, callbackContext);
    }

    /**
     * Returning false tells Cordova the action is not handled; subclasses override it.
     */
    protected boolean onExecute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        return false;
    }

    public Context getContext() {
        return cordova.getActivity();
    }

    /**
     * Wraps the context for one answer; all helpers send through it so the shapes stay alike.
     */
    protected CallbackWrapper wrap(CallbackContext callbackContext) {
        return new CallbackWrapper(this, null, null, callbackContext);
    }

    public void success(CallbackContext callbackContext) {
        wrap(callbackContext).success();
    }

    public void success(CallbackContext callbackContext, JSONObject message) {
        wrap(callbackContext).success(message);
    }

    public void error(CallbackContext callbackContext, String message) {
        wrap(callbackContext).error(message);
    }

    public void error(CallbackContext callbackContext, int code, String message) {
        wrap(callbackContext).error(code, message);
    }

    /**
     * {"code":code,"data":data}; see the class comment for how data is shaped.
     */
    public void callback(int code, CallbackContext callbackContext, boolean keepCallback,
                         Object... data) {
        Object payload;
        if (data == null || data.length == 0) {
            payload = null;
        } else if (data.length == 1) {
            payload = data[0];
        } else {
            JSONArray array = new JSONArray();
            for (Object item : data) {
                array.put(item == null ? JSONObject.NULL : item);
            }
            payload = array;
        }
        wrap(callbackContext).keep(keepCallback).success(code, payload);
    }

    public JSONObject getErrJson(String message) {
        return getErrJson(CallbackWrapper.ERROR_DEFAULT, message);
    }

    public JSONObject getErrJson(int code, String message) {
        return CallbackWrapper.errorJson(code, message);
    }
}
