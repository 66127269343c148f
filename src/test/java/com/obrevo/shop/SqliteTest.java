/*
 * Exercises the SQLitePlugin through the hybrid host in the way the web app calls it. Each call is
 * posted by Bridge, and call waits for the plugin's first answer. The answer's status and JSON
 * message are then checked. Every test opens the same file under the app's files directory and
 * uses its path as the key for each later action. setUp resets DBOpenHelper's static instance, so
 * each test opens its own connection.
 */
package com.obrevo.shop;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalrevio.core.utils.DBOpenHelper;
import com.zalrevio.mysoftlib.MysoftActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static com.obrevo.shop.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SQLitePlugin as the web app calls it: open, statements, transactions, close and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SqliteTest {
    /**
     * The hybrid host that Bridge posts each plugin call to. A new one is opened before each test.
     */
    private MysoftActivity host;
    /**
     * The file path of the database, files/db/shop.db. open, executeSql, close and delete all name
     * the database by this same string.
     */
    private String db;

    @Before
    public void setUp() {
        TestSupport.startServers();
        // A new process: no database of an earlier test is left open.
        ReflectionHelpers.setStaticField(DBOpenHelper.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        host = TestSupport.openHost();
        db = new File(app.getFilesDir(), "db/shop.db").getPath();
    }

    /** Calls the plugin and waits for its one answer. */
    private PluginResult call(String action, Object... args) throws Exception {
        // Each argument becomes one element of the array, so a JSONArray argument stays a nested
        // array. The array's text is what the plugin receives as cordova's args.
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        List<PluginResult> answers = Bridge.call(host, "SQLitePlugin", action, array.toString());
        // Only the first answer is returned. Any later answer to the same call is ignored.
        await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    private static void assertOk(PluginResult answer) {
        // getStatus answers an int, so it is compared with the status's ordinal. The message is
        // the assertion's text, which shows the plugin's error on a failure.
        assertEquals(answer.getMessage(), PluginResult.Status.OK.ordinal(), answer.getStatus());
    }

    private static void assertError(PluginResult answer) {
        assertEquals(answer.getMessage(), PluginResult.Status.ERROR.ordinal(), answer.getStatus());
    }

    private JSONArray rows(String sql, Object... params) throws Exception {
        // new JSONArray(params) turns the varargs into one parameter array. For example, rows(sql,
        // 1) binds the single value 1.
        PluginResult answer = call("executeSql", db, sql, new JSONArray(params));
        assertOk(answer);
        JSONObject result = new JSONObject(answer.getMessage());
        // A query that finds nothing answers with no rows member at all.
        return result.has("rows") ? result.getJSONArray("rows") : new JSONArray();
    }

    @Test
    public void statementsBindTheirValuesAndQueriesAnswerTheRows() throws Exception {
        assertOk(call("open", db));
        assertTrue(new File(db).isFile());

        assertOk(call("executeSql", db, "CREATE TABLE goods (id INTEGER PRIMARY KEY, name TEXT, price REAL, note TEXT)", new JSONArray()));
        // The web app may send text with \\u escapes in it: they are stored decoded.
        PluginResult insert = call("executeSql", db, "INSERT INTO goods (name, price, note) VALUES (?, ?, ?)",
                new JSONArray().put("caf\\u00e9 \\u4e2d").put(12.5).put(JSONObject.NULL));
        assertOk(insert);
        JSONObject inserted = new JSONObject(insert.getMessage());
        // The table starts empty, so the first inserted row gets id 1.
        assertEquals(1, inserted.getLong("insertId"));
        assertEquals(1, inserted.getInt("rowsAffected"));
        assertTrue(inserted.has("executionTime"));
        assertOk(call("executeSql", db, "INSERT INTO goods (name, price) VALUES (?, ?)", new JSONArray().put("tea").put(3)));

        PluginResult update = call("executeSql", db, "UPDATE goods SET price = ? WHERE name = ?", new JSONArray().put(4).put("tea"));
        assertOk(update);
        assertEquals(1, new JSONObject(update.getMessage()).getInt("rowsAffected"));

        // Both rows pass price > 1: 12.5, and tea at 4 after the update. The 3 it was inserted
        // with became 4, which reads back as 4.0 from the REAL column.
        JSONArray rows = rows("SELECT id, name, price, note FROM goods WHERE price > ? ORDER BY id", 1);
        assertEquals(2, rows.length());
        assertEquals("café 中", rows.getJSONObject(0).getString("name"));
        assertEquals(12.5, rows.getJSONObject(0).getDouble("price"), 0);
        assertTrue(rows.getJSONObject(0).isNull("note"));
        assertEquals(2, rows.getJSONObject(1).getLong("id"));
        assertEquals(4.0, rows.getJSONObject(1).getDouble("price"), 0);

        // A path that was never opened is refused as a parameter error.
        PluginResult notOpen = call("executeSql", db + "x", "SELECT 1", new JSONArray());
        assertError(notOpen);
        assertEquals(1001, new JSONObject(notOpen.getMessage()).getInt("code"));
    }

    @Test
    public void transactionStatementsAreRefusedThroughExecuteSql() throws Exception {
        assertOk(call("open", db));
        // Upper, lower and space-prefixed forms are all refused, so neither case nor leading
        // spaces let such a statement through.
        for (String sql : new String[]{"BEGIN TRANSACTION", "commit", " ROLLBACK"}) {
            PluginResult answer = call("executeSql", db, sql, new JSONArray());
            assertError(answer);
            JSONObject error = new JSONObject(answer.getMessage());
            assertTrue(error.getString("message"), error.getString("message").contains("no support '"));
        }
        // The database is still usable afterwards: no transaction was left open.
        assertOk(call("executeSql", db, "CREATE TABLE t (v TEXT)", new JSONArray()));
        assertOk(call("executeSql", db, "INSERT INTO t VALUES (?)", new JSONArray().put("x")));
        assertEquals(1, rows("SELECT v FROM t").length());
    }

    @Test
    public void aFailingStatementAnswersTheDefaultErrorCode() throws Exception {
        assertOk(call("open", db));
        // Refused statements and ones SQLite fails: -1, as executeSqlInTransaction answers.
        for (String sql : new String[]{"COMMIT", "INSERT INTO no_such_table VALUES (1)", "SELEC 1"}) {
            PluginResult answer = call("executeSql", db, sql, new JSONArray());
            assertError(answer);
            assertEquals(sql, -1, new JSONObject(answer.getMessage()).getInt("code"));
        }
    }

    @Test
    public void aFailingStatementRollsTheWholeBatchBack() throws Exception {
        assertOk(call("open", db));
        assertOk(call("executeSql", db, "CREATE TABLE orders (no TEXT, qty INTEGER)", new JSONArray()));

        // Inserts A1 with qty 2, then updates it to 3. Both commit together, and the answer is a
        // string message.
        JSONArray good = new JSONArray()
                .put(new JSONObject().put("sql", "INSERT INTO orders VALUES (?, ?)").put("params", new JSONArray().put("A1").put(2)))
                .put(new JSONObject().put("sql", "UPDATE orders SET qty = ? WHERE no = ?").put("params", new JSONArray().put(3).put("A1")));
        PluginResult done = call("executeSqlInTransaction", db, good);
        assertOk(done);
        assertEquals(PluginResult.MESSAGE_TYPE_STRING, done.getMessageType());

        // The third statement fails, so the B1 insert and the A1 delete before it must be undone
        // too.
        JSONArray failing = new JSONArray()
                .put(new JSONObject().put("sql", "INSERT INTO orders VALUES (?, ?)").put("params", new JSONArray().put("B1").put(1)))
                .put(new JSONObject().put("sql", "DELETE FROM orders WHERE no = ?").put("params", new JSONArray().put("A1")))
                .put(new JSONObject().put("sql", "INSERT INTO no_such_table VALUES (?)").put("params", new JSONArray().put("C1")));
        PluginResult failed = call("executeSqlInTransaction", db, failing);
        assertError(failed);
        JSONObject error = new JSONObject(failed.getMessage());
        assertEquals(-1, error.getInt("code"));
        // The error names the statement that failed, in its text with placeholders.
        assertEquals("INSERT INTO no_such_table VALUES (?)", error.getString("sqlStatement"));

        // Only A1 with qty 3 is left: the failed batch changed nothing.
        JSONArray rows = rows("SELECT no, qty FROM orders");
        assertEquals(1, rows.length());
        assertEquals("A1", rows.getJSONObject(0).getString("no"));
        assertEquals(3, rows.getJSONObject(0).getInt("qty"));
    }

    @Test
    public void closeAndDeleteRemoveTheDatabaseAndItsSideFiles() throws Exception {
        assertOk(call("open", db));
        assertOk(call("executeSql", db, "CREATE TABLE t (v TEXT)", new JSONArray()));
        assertOk(call("executeSql", db, "INSERT INTO t VALUES (?)", new JSONArray().put("x")));
        assertOk(call("close", db));
        // Once closed, the path takes no statement.
        assertError(call("executeSql", db, "SELECT v FROM t", new JSONArray()));

        // Side files a crashed run could leave behind.
        assertTrue(new File(db + "-journal").createNewFile() || new File(db + "-journal").exists());
        new File(db + "-wal").createNewFile();
        assertOk(call("delete", db));
        // The -shm file is also checked, although this test never creates it.
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            assertFalse(suffix, new File(db + suffix).exists());
        }
        // A file that is not there is a parameter error.
        PluginResult again = call("delete", db);
        assertError(again);
        assertEquals(1001, new JSONObject(again.getMessage()).getInt("code"));
    }
}
