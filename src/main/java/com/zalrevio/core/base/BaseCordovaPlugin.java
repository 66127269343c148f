/*
 * Base for Cordova plugins: execute stores the action, arguments and a CallbackWrapper in fields
 * and hands them to onExecute, which subclasses override. Permission requests go through a lazily
 * created PermissionRequester, which also receives the plugin's permission results. A loading
 * dialog is shown or hidden only while the activity is alive, and the inner observers drive it
 * from a subscription's lifecycle. Saved state keeps the action, arguments and a subclass bundle,
 * so the callback can be rebuilt when the activity is recreated.
 */
package com.zalrevio.core.base;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrevio.core.utils.PermissionRequester;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseCordovaPlugin extends CordovaPlugin {

    /**
     * Set in initialize and used by the dialog helpers and runOnUiThread.
     */
    public Activity activity;
    public String actionStr;
    public JSONArray params;
    /**
     * Replaced on every execute, so only the latest call's callback is held.
     */
    public CallbackWrapper callback;
    private PermissionRequester permissionRequester;
    private QMUITipDialog loadDialog;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        this.actionStr = action;
        this.params = args;
        this.callback = new CallbackWrapper(this, actionStr, params, callbackContext);
        return onExecute(this.actionStr, this.params, this.callback);
    }

    @Override
    public void onRequestPermissionResult(
            int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // Results that arrive before any requestPermission call are ignored here.
        if (permissionRequester != null) {
            permissionRequester.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
        }
    }

    protected boolean onExecute(String action, JSONArray args, CallbackWrapper cbc)
            throws JSONException {
        // Returning false tells Cordova the action is not handled; subclasses override this.
        return false;
    }

    public void requestPermission(PermissionRequester.Callback callback, String... permissions) {
        // Created on first use and reused for every later request.
        if (permissionRequester == null) {
            permissionRequester = new PermissionRequester(this);
        }
        permissionRequester.execute(callback, permissions);
    }

    /**
     * Denial or cancel is reported to cbc as error 1100 or 1101 with the permissions as a JSON
     * array text, e.g. ["android.permission.CAMERA"], before the optional callback is told.
     */
    public void requestPermission(
            final CallbackWrapper cbc,
            final PermissionRequester.Callback callback,
            String... permissions) {
        requestPermission(new PermissionRequester.Callback() {
            @Override
            public void granted() {
                if (callback != null) {
                    callback.granted();
                }
            }

            @Override
            public void denied(String[] permissions) {
                if (cbc != null) {
                    JSONArray array = new JSONArray();
                    for (String item : permissions) {
                        array.put(item);
                    }
                    cbc.error(1100, array.toString());
                }
                if (callback != null) {
                    callback.denied(permissions);
                }
            }

            @Override
            public void cancel(String[] permissions) {
                if (cbc != null) {
                    JSONArray array = new JSONArray();
                    for (String item : permissions) {
                        array.put(item);
                    }
                    cbc.error(1101, array.toString());
                }
                if (callback != null) {
                    callback.cancel(permissions);
                }
            }
        }, permissions);
    }

    public void showLoadDialog() {
        showLoadDialog(null);
    }

    public void showLoadDialog(CharSequence msg) {
        boolean isSafe = activity != null && !activity.isFinishing();
        // isDestroyed exists only from API 17, so older devices check only isFinishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isSafe = isSafe && !activity.isDestroyed();
        }
        if (isSafe) {
            // A dialog still showing is replaced, not left on the screen.
            if (loadDialog != null) {
                loadDialog.dismiss();
            }
            // An empty or null message falls back to the built-in loading text.
            loadDialog = new QMUITipDialog.Builder(activity)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord(TextUtils.isEmpty(msg) ? "正在加载" : msg)
                    .create();
            loadDialog.show();
        }
    }

    public void hideLoadDialog() {
        boolean isSafe = activity != null && !activity.isFinishing();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isSafe = isSafe && !activity.isDestroyed();
        }
        // Does nothing when no dialog was ever shown; the dismissed dialog stays referenced until
        // the next show replaces it.
        if (loadDialog != null && isSafe) {
            loadDialog.dismiss();
        }
    }

    public void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putString("action", actionStr);
        synchronized (this) {
            // Null params are left out, so restore keeps whatever params the plugin already holds.
            if (params != null) {
                state.putString("params", params.toString());
            }
        }
        Bundle pluginState = new Bundle();
        // Subclass state goes into its own bundle under "outState" via the protected hook.
        onSaveInstanceState(pluginState);
        state.putBundle("outState", pluginState);
        return state;
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        actionStr = state.getString("action");
        String localParams = state.getString("params");
        // A malformed params string is printed and the previous params are kept.
        if (localParams != null) {
            try {
                this.params = new JSONArray(localParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Rebuilt with the new CallbackContext so results after recreation reach the live page.
        callback = new CallbackWrapper(this, actionStr, params, callbackContext);
        onRestoreInstanceState(state.getBundle("outState"));
    }

    protected void onRestoreInstanceState(Bundle outState) {
    }

    /**
     * Shows the dialog with the given message when subscribed and hides it on completion or error;
     * onError forwards the throwable's message, which may be null.
     */
    public abstract class LoadObserver<T> extends MainObserver<T> {
        private String message;

        public LoadObserver() {
        }

        public LoadObserver(String message) {
            this.message = message;
        }

        @Override
        public void onStart(Disposable disposable) {
            showLoadDialog(message);
        }

        @Override
        public void onError(Throwable throwable) {
            hideLoadDialog();
            onError(throwable.getMessage());
        }

        @Override
        public void onComplete() {
            hideLoadDialog();
        }

        public abstract void onError(String msg);
    }

    /**
     * onStart runs through the activity's runOnUiThread: at once if subscribed on the UI thread,
     * otherwise posted to it.
     */
    public abstract class MainObserver<T> implements Observer<T> {

        @Override
        public void onSubscribe(final Disposable disposable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onStart(disposable);
                }
            });
        }

        public abstract void onStart(Disposable disposable);

    }

}
