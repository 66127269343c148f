/*
 * Adapts a CallbackWrapper for the SQLite plugin: the success and error calls pass straight
 * through, while paramsError and defError wrap a message or throwable in a SQLiteError object with
 * ERROR_PARAM or ERROR_DEFAULT.
 */
package com.zalrevio.plugin.sqlite;

import com.zalrevio.core.base.CallbackWrapper;

import org.json.JSONObject;

public class SQLiteCallback {

    private CallbackWrapper callback;

    public SQLiteCallback(CallbackWrapper callback) {
        this.callback = callback;
    }

    public void success() {
        callback.success();
    }

    public void success(JSONObject data) {
        callback.success(data);
    }

    public void success(String data) {
        callback.success(data);
    }

    public void error(JSONObject error) {
        callback.error(error);
    }

    public void paramsError(String data) {
        callback.error(SQLiteError.error(SQLiteError.ERROR_PARAM, data));
    }

    public void defError(Throwable t) {
        callback.error(SQLiteError.error(SQLiteError.ERROR_DEFAULT, t));
    }

}
