package com.zalrevio.core;

import com.zalrevio.core.annotation.Action;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for plugins whose actions are public methods annotated {@link Action}, each taking
 * (JSONArray args, CallbackContext callbackContext). Not the same class as
 * {@link com.zalrevio.core.base.BaseCordovaPlugin}; the answer helpers are those of
 * {@link MCordovaPlugin}, plus the extra success/error overloads below.
 */
public class BaseCordovaPlugin extends MCordovaPlugin {

    /**
     * Runs the handler synchronously on the calling (Cordova) thread. An unknown action returns
     * false. A JSONException from the handler is rethrown so Cordova reports it; any other
     * exception is logged and answered as {"code":-1,"message":exception.toString()}; an Error
     * is rethrown.
     */
    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        Method method = findAction(action);
        if (method == null) {
            return false;
        }
        try {
            method.invoke(this, args, callbackContext);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            if (cause instanceof JSONException) {
                throw (JSONException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            L.e(TAG, "action " + action + " failed", cause);
            error(callbackContext, getErrJson(cause.toString()));
        } catch (IllegalAccessException e) {
            L.e(TAG, "action " + action + " not accessible", e);
            error(callbackContext, getErrJson(e.toString()));
        }
        return true;
    }

    private Method findAction(String action) {
        if (action == null) {
            return null;
        }
        for (Method method : getClass().getMethods()) {
            Action annotation = method.getAnnotation(Action.class);
            if (annotation == null || !action.equals(annotation.value())) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 2 && types[0] == JSONArray.class
                    && types[1] == CallbackContext.class) {
                return method;
            }
        }
        return null;
    }

    public void success(CallbackContext callbackContext, boolean message) {
        wrap(callbackContext).success(message);
    }

    public void success(CallbackContext callbackContext, int message) {
        wrap(callbackContext).success(message);
    }

    public void success(CallbackContext callbackContext, JSONArray message) {
        wrap(callbackContext).success(message);
    }

    public void error(CallbackContext callbackContext, JSONObject error) {
        wrap(callbackContext).error(error);
    }
}
