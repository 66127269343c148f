package com.zalrevio.plugin.downloader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONReader;
import com.zalrevio.core.L;
import com.zalrevio.core.utils.DBOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * 通用的批量数据下载的数据逻辑处理<br/>
 * 这里只支持只记录相关表的所有列名以用于SQL构建.<br/>
 *
 */
public class CommonDataDownloadLogic2 {
    /**
     * Keys of each operation object, matched case-sensitively. table must come before set and
     * rows, because both look it up at the moment they are met.
     */
    private static final String KEY_RESULT = "result";
    private static final String KEY_OPERATION = "operation";
    //insert时，是指表名
    private static final String KEY_TABLE = "table";
    private static final String KEY_CONDITION = "condition";
    private static final String KEY_SETS = "set";
    private static final String KEY_ROWS = "rows";
    private static final String KEY_CONFLICT = "onconflict";

    /**
     * Values of the operation key. Only insert and replace_insert act on rows, and only update and
     * delete act once the object closes.
     */
    private static final String OP_UPDATE = "update";
    private static final String OP_DELETE = "delete";
    private static final String OP_INSERT = "insert";
    private static final String OP_REPLACE = "replace_insert";//判断主键重复替换的insert

    /**
     * Column-name cache filled by getColumnNames. It is keyed only by table name, so tables with
     * the same name in different database files share one entry.
     */
    private static final Map<String, List<String>> tableGroup = new ConcurrentHashMap<>();

    // 打开数据库
    private static SQLiteDatabase getDatabase(String path) {
        try {
            // Open failures are printed and give null, which makes the parse methods return null
            // without reading any JSON.
            return DBOpenHelper.getInstance().open(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 关闭数据库
    private static void close(String path) {
        try {
            // Close failures are printed and swallowed, so close cannot throw out of the parse
            // methods' finally blocks.
            DBOpenHelper.getInstance().close(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 单个json文本直接进行解析<br/>
     *
     * @param dbPath 数据库的文件路径
     * @param reader 对应的json文本解析器
     * @return CommonDataRule 对应的通用数据规则实例数据
     * @throws MResponseException 对应的解析错误信息实例数据
     * @see #parseMultipleJson(String, List)
     */
    public static CommonDataRule parseJson(String dbPath, JSONReader reader) throws MResponseException {
        MResponseException mRes = new MResponseException();
        boolean success = true;
        SQLiteDatabase db = getDatabase(dbPath);
        if (db == null) {
            return null;
        }
        CommonDataRule rule = null;
        // All writes from the result array share this transaction and are kept only if
        // setTransactionSuccessful is reached.
        db.beginTransactionNonExclusive();
        try {
            reader.startObject();
            while (reader.hasNext()) {
                String tag = reader.readString();
                // Error keys are matched ignoring case and may come before or after result, which
                // by then may already have written rows.
                if ("errCode".equalsIgnoreCase(tag)) {
                    success = false;
                    mRes.setErrCode(reader.readString());
                } else if ("errMsg".equalsIgnoreCase(tag)) {
                    success = false;
                    mRes.setErrMsg(reader.readString());
                } else if (KEY_RESULT.equals(tag)) {//非错误结果，那么就解析结果内容.
                    rule = parseResult(reader, db);
                }
            }
            reader.endObject();
            // Throwing here skips setTransactionSuccessful, so endTransaction in the finally block
            // rolls back every row written from this response.
            if (!success) {
                throw mRes;
            }
            db.setTransactionSuccessful();
        } finally {
            // Runs on every exit, including a runtime failure from the reader or the SQL, so the
            // transaction is ended and the path closed.
            db.endTransaction();
            close(dbPath);
        }
        return rule;
    }

    /**
     * 多个json文本直接进行解析<br/>
     *
     * @param dbPath  数据库的文件路径
     * @param readers 对应的多个json文本解析器
     * @return CommonDataRule 对应的数据规则实例数据
     * @throws MResponseException 对应的解析错误信息实例数据
     * @see #parseJson(String, JSONReader)
     */
    public static CommonDataRule parseMultipleJson(String dbPath, List<JSONReader> readers) throws MResponseException {
        MResponseException mRes = new MResponseException();
        boolean success = true;
        SQLiteDatabase db = getDatabase(dbPath);
        if (db == null) {
            return null;
        }
        CommonDataRule rule = null;
        db.beginTransactionNonExclusive();
        try {
            JSONReader reader;
            // Readers share the one transaction. An error in the second reader also undoes rows
            // from the first, and later readers are not read.
            for (int i = 0; i < readers.size(); i++) {
                reader = readers.get(i);
                reader.startObject();
                while (reader.hasNext()) {
                    String tag = reader.readString();
                    if ("errCode".equalsIgnoreCase(tag)) {
                        success = false;
                        mRes.setErrCode(reader.readString());
                    } else if ("errMsg".equalsIgnoreCase(tag)) {
                        success = false;
                        mRes.setErrMsg(reader.readString());
                    } else if (KEY_RESULT.equals(tag)) {//非错误结果，那么就解析结果内容.
                        // rule is replaced by each reader's result, so the caller gets the last
                        // one, or null if no reader had a result key.
                        rule = parseResult(reader, db);
                    }
                }
                reader.endObject();
                if (!success) {
                    throw mRes;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close(dbPath);
        }
        return rule;
    }

    /**
     * 解析数组。<br/>
     *
     * @param reader 对应的json字符串读取器
     * @param db     对应的数据库对象
     * @return CommonDataRule 对应的通用数据规则实例数据
     */
    private static CommonDataRule parseResult(JSONReader reader, SQLiteDatabase db) {
        //result:{
        //    operation:insert,
        //    onconflict:on_conflict_replace
        //    table:articles,
        //    rows[
        //    {}
        //    ]
        //}
        CommonDataRule rule = new CommonDataRule();
        long tm = System.currentTimeMillis();
        L.d("parseResult", tm + "ms");
        Map<String, Object> rawData;
        reader.startArray();
        while (reader.hasNext()) {
            // One map per operation object, holding its string keys and the filtered set built by
            // parseSets.
            rawData = new HashMap<>();
            reader.startObject();
            while (reader.hasNext()) {
                String key = reader.readString();
                // rows are written while being read, using the operation, table and onconflict
                // seen so far in this object, so those keys must come first.
                if (KEY_ROWS.equals(key)) {//rows
                    String operation = (String) rawData.get(KEY_OPERATION);
                    if (OP_INSERT.equals(operation)) {
                        String onConflict = (String) rawData.get(KEY_CONFLICT);
                        parseInsert(reader, (String) rawData.get(KEY_TABLE), db, rule, onConflict);
                    } else if (OP_REPLACE.equals(operation)) {
                        parseInsert(reader, (String) rawData.get(KEY_TABLE), db, true, rule);
                    }
                } else if (KEY_SETS.equals(key)) {//set
                    // The table value read so far picks the column list used to filter the set, so
                    // table must precede set in the object.
                    rawData.put(key, parseSets(reader, db, (String) rawData.get(KEY_TABLE)));
                } else {//table operation condition
                    rawData.put(key, reader.readString());
                }
            }
            reader.endObject();
            // A delete or update waits until the object is complete, so its condition and set can
            // come in either order.
            String operation = (String) rawData.get(KEY_OPERATION);
            if (OP_DELETE.equals(operation)) {
                MStatement st = parseDelete(db, rawData);
                if (st != null) {
                    st.executeUpdateDelete();
                }
            } else if (OP_UPDATE.equals(operation)) {
                MStatement st = parseUpdate(db, rawData);
                if (st != null) {
                    st.executeUpdateDelete();
                }
            }
        }
        reader.endArray();
        L.d("parseResult", (System.currentTimeMillis() - tm) + "ms");
        return rule;
    }

    /**
     * 解析set的值。<br/>
     *
     * @param reader    对应的json字符串读取对象
     * @param db        对应的数据库对象
     * @param tableName 对应的数据表
     * @return UpdateSet 对应的更新参数信息对象
     */
    public static MSqlBuilder.UpdateSet parseSets(JSONReader reader, SQLiteDatabase db, String tableName) {
        //先获取对应数据表的所有列名
        List<String> columnNames = getColumnNames(db, tableName);
        MSqlBuilder.UpdateSet set = new MSqlBuilder.UpdateSet();
        reader.startObject();
        while (reader.hasNext()) {
            String column = reader.readString();
            String value = reader.readString();
            if (checkColumnNameExists(columnNames, column)) {
                set.addSet(column, value);
            }
        }
        reader.endObject();
        return set;
    }

    /**
     * 解析更新语句。<br/>
     *
     * @param db      对应的数据库对象
     * @param rawData 包含要执行的数据库表信息数据
     * @return MStatement 执行SQL语句的预执行对象
     */
    private static MStatement parseUpdate(SQLiteDatabase db, Map<String, Object> rawData) {
        // Builds the update from this object's table, condition, onconflict and already-filtered
        // set; parseResult executes the result.
        if (rawData == null || rawData.isEmpty()) {
            return null;
        }
        String tableName = (String) rawData.get(KEY_TABLE);
        String condition = (String) rawData.get(KEY_CONDITION);
        String conflict = (String) rawData.get(KEY_CONFLICT);
        MSqlBuilder.UpdateSet set = (MSqlBuilder.UpdateSet) rawData.get(KEY_SETS);
        return MSqlBuilder.updateStatement(db, tableName,
                set.columnNames, set.values, condition, conflict);
    }

    /**
     * 解析删除语句。<br/>
     *
     * @param db      对应的数据库对象
     * @param rawData 包含要执行的数据库表信息数据
     * @return MStatement 执行SQL语句的预执行对象
     */
    private static MStatement parseDelete(SQLiteDatabase db, Map<String, Object> rawData) {
        String tableName = (String) rawData.get(KEY_TABLE);
        String condition = (String) rawData.get(KEY_CONDITION);
        // An empty SQL string gives null and no delete runs. Otherwise the compiled statement is
        // marked TYPE_UPDATE for executeUpdateDelete.
        String sql = MSqlBuilder.delete(tableName, condition);
        if (!TextUtils.isEmpty(sql)) {
            MStatement st = MStatement.compileStatement(db, sql);
            st.setType(MStatement.TYPE_UPDATE);
            return st;
        }
        return null;
    }

    /**
     * 解析插入语句。<br/>
     *
     * @param reader    对应的json字符串读取器
     * @param tableName 对应的数据表
     * @param db        对应的数据库对象
     * @param rule      相关执行的规则及SQL语句的预执行对象
     */
    private static void parseInsert(JSONReader reader,
                                    String tableName,
                                    SQLiteDatabase db,
                                    CommonDataRule rule) {
        // Plain insert without replace and without a conflict mode.
        parseInsert(reader, tableName, db, false, rule);
    }

    /**
     * 解析插入语句。<br/>
     *
     * @param reader     对应的json字符串读取器
     * @param tableName  对应的数据表
     * @param db         对应的数据库对象
     * @param rule       相关执行的规则及SQL语句的预执行对象
     * @param onConflict 约束冲突处理方式。
     */
    private static void parseInsert(JSONReader reader,
                                    String tableName,
                                    SQLiteDatabase db,
                                    CommonDataRule rule,
                                    String onConflict) {
        parseInsert(reader, tableName, db, false, rule, onConflict);
    }

    /**
     * 解析插入语句。<br/>
     *
     * @param reader     对应的json字符串读取器
     * @param tableName  对应的数据表
     * @param db         对应的数据库对象
     * @param isReplace  是否为替换插入主键重复类型的数据
     * @param rule       相关执行的规则及SQL语句的预执行对象
     * @param onConflict 约束冲突处理方式。
     */
    private static void parseInsert(JSONReader reader,
                                    String tableName,
                                    SQLiteDatabase db,
                                    boolean isReplace,
                                    CommonDataRule rule,
                                    String onConflict) {
        //先获取对应数据表的所有列名
        List<String> columnNames = getColumnNames(db, tableName);
        // The column list is fetched once per rows array. columns and values are rebuilt for each
        // row and stay index-aligned, since a filtered-out field drops both its name and its
        // value.
        List<String> columns;
        List<String> values;
        MStatement mSt;
        reader.startArray();
        while (reader.hasNext()) {
            reader.startObject();
            columns = new ArrayList<>();
            values = new ArrayList<>();
            while (reader.hasNext()) {
                String column = reader.readString();
                String value = reader.readString();
                // The same case-insensitive check as for set. With columns id and name, a row
                // {"id":"1","extra":"z"} inserts only id.
                if (checkColumnNameExists(columnNames, column)) {
                    columns.add(column);
                    values.add(value);
                }
            }
            reader.endObject();
            // Replace rows run through execute and ignore onConflict, while plain inserts use
            // executeInsert with the given mode, possibly null.
            if (isReplace) {
                mSt = MSqlBuilder.replaceStatement(db, tableName, columns, values);
                mSt.execute();
            } else {
                mSt = MSqlBuilder.insertStatement(db, tableName, columns, values, onConflict);
                mSt.executeInsert();
            }
        }
        reader.endArray();
    }

    /**
     * 解析插入语句。<br/>
     * 该解析方法未指定约束冲突处理方式。<br/>
     *
     * @param reader    对应的json字符串读取器
     * @param tableName 对应的数据表
     * @param db        对应的数据库对象
     * @param isReplace 是否为替换插入主键重复类型的数据
     * @param rule      相关执行的规则及SQL语句的预执行对象
     */
    private static void parseInsert(JSONReader reader,
                                    String tableName,
                                    SQLiteDatabase db,
                                    boolean isReplace,
                                    CommonDataRule rule) {
        // A null conflict mode leaves the clause to MSqlBuilder.insertStatement.
        parseInsert(reader, tableName, db, isReplace, rule, null);
    }

    private static List<String> getColumnNames(SQLiteDatabase db, String tableName) {
        List<String> names = tableGroup.get(tableName);
        if (names == null || names.isEmpty()) {
            names = new ArrayList<>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    //Column name
                    names.add(cursor.getString(cursor.getColumnIndex("name")));
                } while (cursor.moveToNext());
                // The cursor is closed on both the rows branch and the no-rows branch.
                cursor.close();
                // The cache logged here does not yet include the entry being loaded, which is put
                // only below.
                Timber.d(tableGroup.toString());
            } else if (cursor != null) {
                cursor.close();
            }
            tableGroup.put(tableName, names);
        }
        return names;
    }

    /**
     * Linear scan ignoring case. An empty list returns false, so every field is dropped for a
     * table with no known columns.
     */
    private static boolean checkColumnNameExists(List<String> columnNames, String checkColumnName) {
        for (String name : columnNames) {
            if (name.equalsIgnoreCase(checkColumnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needed for a table's columns to be read again, because a non-empty cached list is otherwise
     * reused for every later call.
     */
    public static void clearTableGroup() {
        tableGroup.clear();
    }
}
