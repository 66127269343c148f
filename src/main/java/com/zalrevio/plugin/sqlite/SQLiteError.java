/*
 * Builds the JSON error objects used across the SQLite code, each holding a numeric "code" and a
 * "message" string.
 */
package com.zalrevio.plugin.sqlite;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteError {

    public static final int ERROR_DEFAULT = -1;
    public static final int ERROR_PARAM = 1001;

    public static JSONObject error(int code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The message is the throwable's full printed stack trace, not only its message text.
     */
    public static JSONObject error(int code, Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        e.printStackTrace(writer);
        return error(code, sw.toString());
    }


}
