/*
 * Bridges JavaScript calls to on-device SQLite databases keyed by file path. onExecute sends each
 * action name to a handler that checks the arguments, looks up the connection through the shared
 * DBOpenHelper singleton, and replies through an SQLiteCallback wrapping the Cordova callback. A
 * path must be opened before executeSql or executeSqlInTransaction can find its database.
 * Statements run off the calling thread: reads go to a shared pool and writes are queued per
 * database path.
 */
package com.zalrevio.plugin;

import android.database.sqlite.SQLiteDatabase;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.DBOpenHelper;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.sqlite.DBHandler;
import com.zalrevio.plugin.sqlite.SQLiteCallback;
import com.zalrevio.plugin.sqlite.bean.SQLParams;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLitePlugin extends BaseCordovaPlugin {

    /**
     * Holds one single-thread executor per database path, created on the first non-query statement
     * for that path, so writes to the same file run one at a time in submission order.
     */
    private Map<String, ExecutorService> serialExecutors = new ConcurrentHashMap<>();
    /**
     * Serves read queries for every database and is sized to the processor count, so queries may
     * run alongside each other and alongside writes.
     */
    private ExecutorService parallelExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackWrapper callbackWrapper) throws JSONException {
        SQLiteCallback callback = new SQLiteCallback(callbackWrapper);
        // Every action returns true, including unknown ones, which are reported through defError
        // instead.
        switch (action) {
            case "open":
                open(args, callback);
                break;
            case "close":
                close(args, callback);
                break;
            case "delete":
                delete(args, callback);
                break;
            case "executeSql":
                executeSql(args, callback);
                break;
            case "executeSqlInTransaction":
                executeSqlInTransaction(args, callback);
                break;
            default:
                callbackWrapper.defError("android not support " + action);
                break;
        }
        return true;
    }

    private void open(JSONArray args, SQLiteCallback callback) {
        // optString yields an empty string for a missing argument, so the emptiness check also
        // rejects an absent path.
        String path = args.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }

        try {
            // Closing first means reopening an already-open path replaces its connection.
            DBOpenHelper.getInstance().close(path);
            DBOpenHelper.getInstance().open(path);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e);
        }
    }

    private void close(JSONArray args, SQLiteCallback callback) {
        String path = args.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }

        try {
            DBOpenHelper.getInstance().close(path);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e);
        }
    }

    private void delete(JSONArray args, SQLiteCallback callback) {
        String path = args.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }

        // A missing file or a directory at the path is rejected before any connection is touched.
        if (!new File(path).exists() || !new File(path).isFile()) {
            callback.paramsError("db文件不存在");
            return;
        }

        try {
            DBOpenHelper.getInstance().close(path);
            DBOpenHelper.getInstance().delete(path);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e);
        }
    }

    private void executeSql(JSONArray args, SQLiteCallback callback) {
        String dbPath = args.optString(0);
        String sql = args.optString(1);
        // Bind arguments are optional; optJSONArray gives null when the third argument is absent
        // or not an array, and that null is passed on to SQLParams.
        JSONArray array = args.optJSONArray(2);
        if (StrUtils.isEmpty(dbPath) || StrUtils.isEmpty(sql)) {
            callback.paramsError("path和sql不能为空");
            return;
        }

        // A null handle means open was never called for this path or it has since been closed.
        SQLiteDatabase database = DBOpenHelper.getInstance().getDatabase(dbPath);
        if (database == null) {
            callback.paramsError("database not open");
            return;
        }
        SQLParams params = new SQLParams(sql, array);
        // Read statements go to the parallel pool and the method returns, so only non-query
        // statements reach the serial queue below.
        if (params.isQueryStatement()) {// 查询放在线程池
            parallelExecutor.submit(() -> DBHandler.executeSql(database, params, new DBHandler.Callback() {
                @Override
                public void success(JSONObject result) {
                    callback.success(result);
                }

                @Override
                public void fail(JSONObject error) {
                    callback.error(error);
                }
            }));
            return;
        }

        // 非查询放在串行线程池
        ExecutorService executorService = serialExecutors.get(dbPath);
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
            serialExecutors.put(dbPath, executorService);
        }

        // The handle looked up above is captured by the task, and DBHandler's result or error JSON
        // is forwarded unchanged.
        executorService.submit(() -> DBHandler.executeSql(database, params, new DBHandler.Callback() {
            @Override
            public void success(JSONObject result) {
                callback.success(result);
            }

            @Override
            public void fail(JSONObject error) {
                callback.error(error);
            }
        }));
    }

    private void executeSqlInTransaction(JSONArray args, SQLiteCallback callback) {
        String dbPath = args.optString(0);
        JSONArray statements = args.optJSONArray(1);
        if (StrUtils.isEmpty(dbPath) || statements == null) {
            callback.paramsError("path和statements不能为空");
            return;
        }

        SQLiteDatabase database = DBOpenHelper.getInstance().getDatabase(dbPath);
        if (database == null) {
            callback.paramsError("database not open");
            return;
        }
        // The transaction runs on Cordova's thread pool, not on this path's serial executor, so it
        // does not wait behind pending executeSql writes. The row id comes back to JavaScript as a
        // string.
        cordova.getThreadPool().submit(() -> DBHandler.executeSqlInTransaction(database, statements, new DBHandler.TransactionCallback() {
            @Override
            public void success(long rowId) {
                callback.success(String.valueOf(rowId));
            }

            @Override
            public void fail(JSONObject error) {
                callback.error(error);
            }
        }));
    }
}
