/*
 * Runs SQL sent as SQLParams (statement text plus a JSON argument array) against an Android
 * SQLiteDatabase and turns the outcome into JSON for a callback. executeSql sorts each statement
 * with StatementType: selects run as a plain query, explicit begin, commit and rollback are
 * refused, and everything else runs inside its own non-exclusive transaction.
 * executeSqlInTransaction runs a JSON array of statements in one transaction, so a failure at any
 * step rolls them all back. The insert, update/delete and query helpers all report rowsAffected.
 */
package com.zalrevio.plugin.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalrevio.plugin.sqlite.bean.SQLParams;
import com.zalrevio.plugin.sqlite.bean.StatementType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHandler {


    /**
     * On success the result gains executionTime in milliseconds; an exception becomes an
     * ERROR_DEFAULT error carrying its stack trace, and a null result is reported with the params
     * text.
     */
    public static void executeSql(final SQLiteDatabase db, SQLParams params, final Callback callback) {
        try {
            long start = System.currentTimeMillis();
            JSONObject result = executeSqlStatement(db, params);
            long end = System.currentTimeMillis();
            if (result != null) {
                result.put("executionTime", end - start);
                callback.success(result);
            } else {
                callback.fail(SQLiteError.error(SQLiteError.ERROR_DEFAULT, params.toString()));
            }

        } catch (Exception e) {
            e.printStackTrace();
            callback.fail(SQLiteError.error(SQLiteError.ERROR_DEFAULT, e));
        }
    }

    private static JSONObject executeSqlStatement(final SQLiteDatabase db, SQLParams params) throws Exception {
        StatementType sqlType = StatementType.of(params.getSql());
        if (sqlType == StatementType.select) {
            return executeRawQuery(db, params);
        } else if (sqlType == StatementType.begin || sqlType == StatementType.commit || sqlType == StatementType.rollback) {
            // Transactions are managed here, so transaction control sent by the client is refused.
            throw new RuntimeException("no support '" + sqlType.name() + "'");
        } else {
            JSONObject result;
            try {
                // setTransactionSuccessful is reached only without an exception; endTransaction in
                // finally then commits, or rolls back when that call was skipped.
                db.beginTransactionNonExclusive();
                switch (sqlType) {
                    case insert:
                        result = executeInsert(db, params);
                        break;
                    case delete:
                    case update:
                        result = executeUpdateDelete(db, params);
                        break;
                    default:
                        // Other kinds of statement go through rawQuery inside the transaction, so
                        // any rows they return come back as with a select.
                        result = executeRawQuery(db, params);
                        break;
                }
                db.setTransactionSuccessful();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                // Rethrown so that executeSql reports the failure after finally has rolled back.
                throw e;
            } finally {
                db.endTransaction();
            }
        }
    }


    private static SQLiteStatement bindStatement(final SQLiteDatabase db, SQLParams params) throws Exception {
        SQLiteStatement statement = db.compileStatement(params.getSql());
        JSONArray jsonArr = params.getArgs();
        if (jsonArr != null) {
            int len = jsonArr.length();
            for (int i = 0; i < len; i++) {
                if (jsonArr.get(i) instanceof Float || jsonArr.get(i) instanceof Double) {
                    statement.bindDouble(i + 1, jsonArr.getDouble(i));
                } else if (jsonArr.get(i) instanceof Number) {
                    statement.bindLong(i + 1, jsonArr.getLong(i));
                } else if (jsonArr.isNull(i)) {
                    statement.bindNull(i + 1);
                } else {
                    statement.bindString(i + 1, UnicodeConverter.mixToString(jsonArr.getString(i)));
                }
            }
        }
        return statement;
    }

    private static JSONObject executeInsert(final SQLiteDatabase db, SQLParams params) throws Exception {
        JSONObject result = new JSONObject();

        SQLiteStatement statement = bindStatement(db, params);

        long insertId = statement.executeInsert();

        // executeInsert returns -1 when no row went in; then insertId is left out and rowsAffected
        // is 0.
        if (insertId != -1) {
            result.put("insertId", insertId);
            result.put("rowsAffected", 1);
        } else {
            result.put("rowsAffected", 0);
        }

        statement.close();

        return result;

    }


    private static JSONObject executeUpdateDelete(final SQLiteDatabase db, SQLParams params) throws Exception {

        JSONObject result = new JSONObject();

        SQLiteStatement statement = bindStatement(db, params);

        int rowsAffected = statement.executeUpdateDelete();

        // A -1 count is reported as 0.
        if (rowsAffected != -1) {
            result.put("rowsAffected", rowsAffected);
        } else {
            result.put("rowsAffected", 0);
        }

        statement.close();

        return result;
    }


    /**
     * rawQuery takes only strings, so each argument is sent through getString, and a JSON null
     * becomes an empty string rather than SQL NULL. Each row becomes an object keyed by column
     * name, and a query with no rows leaves out "rows" and returns only rowsAffected 0.
     */
    private static JSONObject executeRawQuery(SQLiteDatabase db, SQLParams params) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray jsonArr = params.getArgs();
        if (jsonArr == null) {
            jsonArr = new JSONArray();
        }
        String[] sqlArgs = new String[jsonArr.length()];
        for (int i = 0; i < sqlArgs.length; i++) {
            sqlArgs[i] = jsonArr.isNull(i) ? "" : jsonArr.getString(i);
        }

        Cursor cur = db.rawQuery(params.getSql(), sqlArgs);

        if (cur != null && cur.moveToFirst()) {
            JSONArray rowsArr = new JSONArray();
            do {
                JSONObject row = new JSONObject();

                for (int i = 0; i < cur.getColumnCount(); i++) {
                    String columnName = cur.getColumnName(i);
                    switch (cur.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(columnName, JSONObject.NULL);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(columnName, cur.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(columnName, cur.getDouble(i));
                            break;
                        // Text and any other column type are read as strings and unescaped by
                        // mixToString.
                        default: {
                            row.put(columnName, UnicodeConverter.mixToString(cur.getString(i)));
                            break;
                        }
                    }
                }

                rowsArr.put(row);

            } while (cur.moveToNext());

            result.put("rows", rowsArr);
        }
        result.put("rowsAffected", 0);

        if (cur != null) {
            cur.close();
        }
        return result;
    }

    /**
     * Each array item is an object with "sql" and optional "params". Select results are computed
     * and discarded; the first exception stops the loop, nothing is committed, and success
     * receives the total time in milliseconds.
     */
    public static void executeSqlInTransaction(final SQLiteDatabase db, JSONArray jsonArray,
                                               TransactionCallback callback) {
        SQLParams params = null;
        try {
            long start = System.currentTimeMillis();
            db.beginTransactionNonExclusive();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject sqlObj = jsonArray.getJSONObject(i);
                // params keeps the latest parsed statement so that the error can name its SQL and
                // arguments.
                params = new SQLParams(sqlObj.getString("sql"), sqlObj.optJSONArray("params"));

                StatementType sqlType = StatementType.of(params.getSql());

                if (sqlType == StatementType.select) {
                    executeRawQuery(db, params);
                } else if (sqlType == StatementType.begin || sqlType == StatementType.commit || sqlType == StatementType.rollback) {
                    throw new RuntimeException("no support '" + sqlType.name() + "'");
                } else {
                    switch (sqlType) {
                        case insert:
                            executeInsert(db, params);
                            break;
                        case delete:
                        case update:
                            executeUpdateDelete(db, params);
                            break;
                        default:
                            executeRawQuery(db, params);
                            break;
                    }
                }
            }
            db.setTransactionSuccessful();
            long end = System.currentTimeMillis();
            callback.success(end - start);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject error = SQLiteError.error(SQLiteError.ERROR_DEFAULT, e);
            if (params != null) {
                try {
                    error.put("sqlStatement", params.getSql());
                    error.put("sqlParam", params.getArgs());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            callback.fail(error);
        } finally {
            // Wrapped so that a failure while ending the transaction cannot throw after a callback
            // has already run.
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Receives executeSql's result JSON or an error object built by SQLiteError.
     */
    public interface Callback {
        void success(JSONObject data);

        void fail(JSONObject error);
    }

    /**
     * Outcome of executeSqlInTransaction; success receives the elapsed milliseconds.
     */
    public interface TransactionCallback {
        void success(long duration);

        void fail(JSONObject error);
    }

}
