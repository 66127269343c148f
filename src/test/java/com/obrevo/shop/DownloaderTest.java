/*
 * Exercises the MDownloader Cordova plugin end to end under Robolectric. setUp resets the database
 * singleton and the remembered table columns, opens a host activity and starts a local HTTP
 * server: /feed serves a settable JSON feed, /files/ serves generated bodies, /slow/ holds its
 * bodies back and /gone answers 404. Tests create tables and read rows through SQLitePlugin, call
 * MDownloader actions through Bridge, and decode staged answers {code, data}, where the assertions
 * pin 1 on start, 2 on success, 3 on failure and 4 for file progress. The server's handler threads
 * share feed, received, release and slowArrived with the test thread, hence the volatile and
 * concurrent types.
 */
package com.obrevo.shop;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrevio.core.utils.DBOpenHelper;
import com.zalrevio.mysoftlib.MysoftActivity;
import com.zalrevio.plugin.downloader.CommonDataDownloadLogic2;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.obrevo.shop.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The MDownloader plugin as the web app calls it: data feeds from a server or from files written
 * into a database's tables, and file downloads, from a server the test runs on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloaderTest {
    /**
     * Activity whose plugins answer the Bridge calls.
     */
    private MysoftActivity host;
    /**
     * Directory under filesDir for the feed files and downloaded targets.
     */
    private File root;
    private String db;
    private HttpServer server;
    private String base;
    /** What the server answers on /feed, and what it was sent there. */
    private volatile String feed;
    /**
     * Keys method, body and token, overwritten on each /feed request, so only the last request can
     * be seen.
     */
    private final Map<String, String> received = new ConcurrentHashMap<>();
    /** Holds the /slow answers back until released. */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts the /slow requests that reached the handler, so a test can wait until every download
     * in a queue has connected.
     */
    private final AtomicInteger slowArrived = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServers();
        // A new process: no database left open, no table's columns remembered.
        ReflectionHelpers.setStaticField(DBOpenHelper.class, "instance", null);
        CommonDataDownloadLogic2.clearTableGroup();
        Application app = RuntimeEnvironment.getApplication();
        host = TestSupport.openHost();
        root = new File(app.getFilesDir(), "dl");
        // mkdirs returns false when the directory already exists, so either outcome is accepted.
        assertTrue(root.mkdirs() || root.isDirectory());
        db = new File(app.getFilesDir(), "db/data.db").getPath();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets /slow handlers block on release without stopping other requests from
        // being answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/feed", exchange -> {
            received.put("method", exchange.getRequestMethod());
            received.put("body", read(exchange.getRequestBody()));
            // String.valueOf turns a missing header into the text null, since ConcurrentHashMap
            // refuses null values.
            received.put("token", String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
            answer(exchange, 200, feed.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            // The path after /files/ names the content, e.g. /files/a serves the bytes of
            // content("a").
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            answer(exchange, 200, content(name));
        });
        server.createContext("/slow/", exchange -> {
            slowArrived.incrementAndGet();
            try {
                // Waits up to 20 seconds for release; after that, or on interrupt, the handler
                // answers anyway.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(exchange, 200, content("slow"));
        });
        // 404 with no body, used to check how a missing URL is reported.
        server.createContext("/gone", exchange -> answer(exchange, 404, new byte[0]));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Opens the latch first, so blocked /slow handlers can finish before stop(0) closes the
        // server.
        release.countDown();
        server.stop(0);
    }

    /**
     * Reads the request body until end of stream, decoding each chunk as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        StringBuilder text = new StringBuilder();
        int n;
        while ((n = in.read(buffer)) != -1) {
            text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A length of -1 tells HttpServer there is no body, which an empty answer needs, since 0
        // would mean chunked encoding.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Bytes of a served file: its name repeated to 20000 bytes, more than one read of the body. */
    private static byte[] content(String name) {
        // For name a the unit is the two bytes a;, so the body reads a;a;a; up to 20000 bytes.
        byte[] bytes = new byte[20000];
        byte[] unit = (name + ";").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = unit[i % unit.length];
        }
        return bytes;
    }

    /** Calls a plugin and waits until it has sent count answers. */
    private List<PluginResult> calls(int count, String service, String action, Object... args) throws Exception {
        // Arguments go into a JSON array as given, so JSONObject and JSONArray arguments stay
        // nested; the returned list keeps growing as the plugin sends more.
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        List<PluginResult> answers = Bridge.call(host, service, action, array.toString());
        await(() -> answers.size() >= count);
        return answers;
    }

    /** Calls MDownloader and waits for its last answer, the one that releases the JS callback. */
    private List<PluginResult> download(String action, Object... args) throws Exception {
        List<PluginResult> answers = calls(1, "MDownloader", action, args);
        // The list is read again on each poll, because later answers arrive after the first.
        await(() -> !answers.get(answers.size() - 1).getKeepCallback());
        return answers;
    }

    /** A staged answer {"code":code,"data":data} sent as a success. */
    private static JSONObject staged(PluginResult answer) throws Exception {
        // Error stages are still OK results whose data carries the failure, so only a non-OK
        // status fails here.
        assertEquals(answer.getMessage(), PluginResult.Status.OK.ordinal(), answer.getStatus());
        return new JSONObject(answer.getMessage());
    }

    /**
     * Stage codes of all answers in order; each answer must be an OK result.
     */
    private static int[] codes(List<PluginResult> answers) throws Exception {
        int[] codes = new int[answers.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = staged(answers.get(i)).getInt("code");
        }
        return codes;
    }

    /**
     * Runs one statement with no parameters through SQLitePlugin and fails unless it answers OK.
     */
    private void sql(String statement) throws Exception {
        PluginResult answer = calls(1, "SQLitePlugin", "executeSql", db, statement, new JSONArray()).get(0);
        assertEquals(answer.getMessage(), PluginResult.Status.OK.ordinal(), answer.getStatus());
    }

    /** The table's rows as "col=value,..." texts in id order, through the SQLitePlugin. */
    private List<String> rows(String table) throws Exception {
        PluginResult answer = calls(1, "SQLitePlugin", "executeSql", db,
                "SELECT * FROM " + table + " ORDER BY id", new JSONArray()).get(0);
        JSONObject result = new JSONObject(answer.getMessage());
        List<String> rows = new ArrayList<>();
        // optJSONArray gives null when the answer has no rows array, which yields an empty list.
        JSONArray found = result.optJSONArray("rows");
        for (int i = 0; found != null && i < found.length(); i++) {
            JSONObject row = found.getJSONObject(i);
            StringBuilder text = new StringBuilder();
            for (java.util.Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                text.append(text.length() == 0 ? "" : ",").append(key).append('=').append(row.get(key));
            }
            rows.add(text.toString());
        }
        // The row texts are sorted, which for the one-digit ids used here matches id order.
        rows.sort(null);
        return rows;
    }

    /**
     * Opens the database through SQLitePlugin and creates goods with an integer key and two text
     * columns; the feed tests start here.
     */
    private void goodsTable() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), calls(1, "SQLitePlugin", "open", db).get(0).getStatus());
        sql("CREATE TABLE goods (id INTEGER PRIMARY KEY, name TEXT, price TEXT)");
    }

    private static JSONObject entry(String url, File path) throws Exception {
        return new JSONObject().put("url", url).put("path", "file://" + path.getPath());
    }

    @Test
    public void downloadDataByGetRunsEveryOperationOfTheFeedOnTheTables() throws Exception {
        goodsTable();
        // Traced: insert adds ids 1 to 3, replace_insert overwrites 2 and adds 4, update renames
        // 3, delete removes 1, and the last insert of id 4 is ignored under onconflict IGNORE,
        // leaving rows 2, 3 and 4.
        feed = "{\"result\":["
                + "{\"operation\":\"insert\",\"table\":\"goods\",\"rows\":[{\"id\":\"1\",\"name\":\"tea\",\"price\":\"3\"},"
                + "{\"id\":\"2\",\"name\":\"cake\",\"price\":\"5\"},{\"id\":\"3\",\"name\":\"milk\",\"price\":\"2\"}]},"
                + "{\"operation\":\"replace_insert\",\"table\":\"goods\",\"rows\":[{\"id\":\"2\",\"name\":\"cheesecake\",\"price\":\"6\"},"
                + "{\"id\":\"4\",\"name\":\"juice\",\"price\":\"4\"}]},"
                + "{\"operation\":\"update\",\"table\":\"goods\",\"condition\":\"id = 3\",\"set\":{\"name\":\"milk tea\",\"price\":\"9\"}},"
                + "{\"operation\":\"delete\",\"table\":\"goods\",\"condition\":\"id = 1\"},"
                + "{\"operation\":\"insert\",\"onconflict\":\"IGNORE\",\"table\":\"goods\",\"rows\":[{\"id\":\"4\",\"name\":\"again\",\"price\":\"0\"}]}"
                + "]}";
        // Two answers are awaited, stage 1 on start and stage 2 once the feed is applied; the
        // database is passed as a file URI here.
        List<PluginResult> answers = calls(2, "MDownloader", "downloadData", base + "/feed", "file://" + db);

        assertArrayEquals(new int[]{1, 2}, codes(answers));
        // Both stages keep the JS callback.
        assertTrue(answers.get(1).getKeepCallback());
        // With no httpMethod option the feed is fetched with GET.
        assertEquals("GET", received.get("method"));
        assertEquals(Arrays.asList("id=2,name=cheesecake,price=6", "id=3,name=milk tea,price=9", "id=4,name=juice,price=4"),
                rows("goods"));
    }

    @Test
    public void aFailingStatementOrAnErrorFeedRollsTheWholeFeedBack() throws Exception {
        goodsTable();
        // The second insert repeats a key without an onconflict strategy.
        feed = "{\"result\":[{\"operation\":\"insert\",\"table\":\"goods\",\"rows\":[{\"id\":\"1\",\"name\":\"tea\",\"price\":\"3\"}]},"
                + "{\"operation\":\"insert\",\"table\":\"goods\",\"rows\":[{\"id\":\"2\",\"name\":\"cake\",\"price\":\"5\"},"
                + "{\"id\":\"1\",\"name\":\"dup\",\"price\":\"0\"}]}]}";
        // The duplicate id fails the second operation, giving stage 3 after stage 1 with data code
        // -1 and the SQLite exception text, and the earlier insert of id 1 is undone as well.
        List<PluginResult> failed = download("downloadData", base + "/feed", db);
        assertArrayEquals(new int[]{1, 3}, codes(failed));
        JSONObject error = staged(failed.get(1)).getJSONObject("data");
        assertEquals(-1, error.getInt("code"));
        assertTrue(error.getString("message"), error.getString("message").contains("SQLiteConstraintException"));
        assertTrue(rows("goods").isEmpty());

        // A feed that reports an error instead of its result: its code and message reach JS.
        feed = "{\"result\":[{\"operation\":\"insert\",\"table\":\"goods\",\"rows\":[{\"id\":\"1\",\"name\":\"tea\",\"price\":\"3\"}]}],"
                + "\"errCode\":\"E401\",\"errMsg\":\"token expired\"}";
        // Even with a valid result array, errCode and errMsg make the feed an error, and none of
        // its rows are written.
        List<PluginResult> refused = download("downloadData", base + "/feed", db);
        JSONObject feedError = staged(refused.get(1)).getJSONObject("data");
        assertEquals("E401", feedError.getString("code"));
        assertEquals("token expired", feedError.getString("message"));
        assertTrue(rows("goods").isEmpty());

        // A URL the server does not know is an error answer naming it.
        List<PluginResult> missing = download("downloadData", base + "/gone", db);
        // The final answer here is an ERROR status, unlike the staged failures above, and its
        // message ends with url: and the requested URL.
        PluginResult last = missing.get(missing.size() - 1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), last.getStatus());
        assertTrue(last.getMessage(), new JSONObject(last.getMessage()).getString("message").endsWith("url:" + base + "/gone"));
    }

    @Test
    public void downloadDataByPostSendsTheFieldsAndHeadersAndKeepsOnlyKnownColumnsWhenCompatible() throws Exception {
        goodsTable();
        feed = "{\"result\":[{\"operation\":\"insert\",\"table\":\"goods\",\"rows\":[{\"id\":\"1\",\"name\":\"tea\",\"colour\":\"red\",\"price\":\"3\"},"
                + "{\"ID\":\"2\",\"Name\":\"cake\",\"size\":\"L\"}]},"
                + "{\"operation\":\"update\",\"table\":\"goods\",\"condition\":\"id = 2\",\"set\":{\"weight\":\"1kg\",\"price\":\"7\"}}]}";
        // httpMethod 2 gives POST. Body fields are sent form-encoded, header fields as request
        // headers, and compatibleNotExist drops columns the table lacks.
        JSONObject options = new JSONObject().put("httpMethod", 2).put("compatibleNotExist", true)
                .put("httpBodyFields", new JSONObject().put("shop", "S1").put("page", 2))
                .put("httpHeaderFields", new JSONObject().put("X-Token", "t-9"));
        List<PluginResult> answers = calls(2, "MDownloader", "downloadData", base + "/feed", db, options);

        assertArrayEquals(new int[]{1, 2}, codes(answers));
        assertEquals("POST", received.get("method"));
        // Field order in the body is not fixed, so the decoded pairs are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("shop=S1", "page=2")),
                new HashSet<>(Arrays.asList(URLDecoder.decode(received.get("body"), "UTF-8").split("&"))));
        assertEquals("t-9", received.get("token"));
        // Unknown columns are dropped; known ones match in any case.
        assertEquals(Arrays.asList("id=1,name=tea,price=3", "id=2,name=cake,price=7"), rows("goods"));

        // Without the option the same feed fails on the first unknown column.
        sql("DELETE FROM goods");
        // Without the option, colour fails the insert with stage 3 and the whole feed rolls back,
        // leaving goods empty.
        List<PluginResult> strict = download("downloadData", base + "/feed", db);
        assertArrayEquals(new int[]{1, 3}, codes(strict));
        assertTrue(rows("goods").isEmpty());
    }

    @Test
    public void compatibleColumnsAreRememberedUntilClearCompatibleCache() throws Exception {
        goodsTable();
        feed = "{\"result\":[{\"operation\":\"insert\",\"table\":\"goods\",\"rows\":[{\"id\":\"1\",\"name\":\"tea\",\"colour\":\"red\"},"
                + "{\"id\":\"2\",\"name\":\"cake\",\"colour\":\"blue\"}]}]}";
        JSONObject compatible = new JSONObject().put("compatibleNotExist", true);
        // The first compatible run reads goods' columns id, name and price and remembers them, so
        // colour is dropped.
        assertArrayEquals(new int[]{1, 2}, codes(calls(2, "MDownloader", "downloadData", base + "/feed", db, compatible)));

        // The table gains the column, but the columns read before are still the ones used.
        sql("ALTER TABLE goods ADD COLUMN colour TEXT");
        sql("DELETE FROM goods");
        // The second run still drops colour, so both rows show colour=null though the column now
        // exists.
        assertArrayEquals(new int[]{1, 2}, codes(calls(2, "MDownloader", "downloadData", base + "/feed", db, compatible)));
        // sorted puts each row's parts in name order, so the comparison does not depend on the
        // order of the returned columns.
        assertEquals(Arrays.asList("colour=null,id=1,name=tea,price=null", "colour=null,id=2,name=cake,price=null")
                .toString(), sorted(rows("goods")).toString());

        // clearCompatibleCache forgets the remembered columns, so the next run reads the table
        // again and now keeps colour.
        PluginResult cleared = calls(1, "MDownloader", "clearCompatibleCache").get(0);
        assertEquals(PluginResult.Status.OK.ordinal(), cleared.getStatus());
        sql("DELETE FROM goods");
        assertArrayEquals(new int[]{1, 2}, codes(calls(2, "MDownloader", "downloadData", base + "/feed", db, compatible)));
        assertEquals(Arrays.asList("colour=red,id=1,name=tea,price=null", "colour=blue,id=2,name=cake,price=null")
                .toString(), sorted(rows("goods")).toString());
    }

    /** Each row's "col=value" parts in name order. */
    private static List<String> sorted(List<String> rows) {
        List<String> out = new ArrayList<>();
        for (String row : rows) {
            List<String> parts = new ArrayList<>(Arrays.asList(row.split(",")));
            parts.sort(null);
            out.add(String.join(",", parts));
        }
        return out;
    }

    @Test
    public void downloadDataFromFilesAppliesAllFilesOrNone() throws Exception {
        goodsTable();
        File first = new File(root, "one.json");
        File second = new File(root, "two.json");
        Files.write(first.toPath(), ("{\"result\":[{\"operation\":\"insert\",\"table\":\"goods\",\"rows\":["
                + "{\"id\":\"1\",\"name\":\"tea\",\"price\":\"3\"},{\"id\":\"2\",\"name\":\"cake\",\"price\":\"5\"}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(second.toPath(), ("{\"result\":[{\"operation\":\"update\",\"table\":\"goods\",\"condition\":\"id = 2\","
                + "\"set\":{\"price\":\"8\"}},{\"operation\":\"delete\",\"table\":\"goods\",\"condition\":\"id = 1\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        // The first path is a file URI and the second a plain path, so both forms are accepted.
        JSONArray files = new JSONArray().put("file://" + first.getPath()).put(second.getPath());
        // The files apply in order: insert rows 1 and 2, set price 8 on row 2, then delete row 1,
        // leaving only row 2.
        assertArrayEquals(new int[]{1, 2}, codes(calls(2, "MDownloader", "downloadDataFromFiles", files, db)));
        assertEquals(Arrays.asList("id=2,name=cake,price=8"), rows("goods"));

        // One missing file: nothing of the others is applied.
        sql("DELETE FROM goods");
        // A missing second file fails with stage 3 and the message file does not exist, and the
        // first file's inserts are not kept.
        List<PluginResult> failed = download("downloadDataFromFiles",
                new JSONArray().put(first.getPath()).put(new File(root, "none.json").getPath()), db);
        assertArrayEquals(new int[]{1, 3}, codes(failed));
        assertEquals("file does not exist", staged(failed.get(1)).getJSONObject("data").getString("message"));
        assertTrue(rows("goods").isEmpty());
    }

    @Test
    public void downloadFileOfOneFileReportsItsBytes() throws Exception {
        // The target lies in a subdirectory that setUp does not create.
        File target = new File(root, "single/a.bin");
        List<PluginResult> answers = download("downloadFile", new JSONArray().put(entry(base + "/files/a", target)));

        int[] codes = codes(answers);
        assertEquals(1, codes[0]);
        // Stage 1 carries the queueId that interruptDownload takes.
        assertTrue(staged(answers.get(0)).getJSONObject("data").has("queueId"));
        assertEquals(2, codes[codes.length - 1]);
        // At least a start, two progress answers and an end: the 20000-byte body comes in more
        // than one read, so progress is reported more than once.
        assertTrue(Arrays.toString(codes), codes.length >= 4);
        int last = -1;
        // Each middle answer is stage 4 with data [entry, bytes so far, total]; bytes so far rise
        // strictly and the last equals the total, 20000.
        for (int i = 1; i < codes.length - 1; i++) {
            assertEquals(4, codes[i]);
            JSONArray data = staged(answers.get(i)).getJSONArray("data");
            assertEquals(base + "/files/a", data.getJSONObject(0).getString("url"));
            assertTrue(data.getInt(1) > last);
            last = data.getInt(1);
            assertEquals(20000, data.getInt(2));
        }
        assertEquals(20000, last);
        assertArrayEquals(content("a"), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadFileOfABatchReportsEachFileAndGoesOnPastFailures() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a loopback port that was just
        // released, used for a failed connection.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        File a = new File(root, "batch/a.bin");
        File b = new File(root, "batch/b.bin");
        JSONArray entries = new JSONArray().put(entry(base + "/files/a", a)).put(entry(base + "/gone", new File(root, "batch/c.bin")))
                .put(entry(base + "/files/b", b)).put(entry("http://127.0.0.1:" + closedPort + "/x", new File(root, "batch/d.bin")));
        // mode 0 with four entries, two served, one 404 and one failed connection; the answers are
        // stage 1, one stage per entry in completion order, then stage 2, six in all.
        List<PluginResult> answers = download("downloadFile", entries, new JSONObject().put("mode", 0));

        int[] codes = codes(answers);
        assertEquals(6, codes.length);
        assertEquals(1, codes[0]);
        assertEquals(2, codes[5]);
        List<String> progressed = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        for (int i = 1; i < 5; i++) {
            JSONArray data = staged(answers.get(i)).getJSONArray("data");
            String url = data.getJSONObject(0).getString("url");
            if (codes[i] == 4) {
                // In this batch the third element of a stage 4 answer is 4, the number of entries,
                // not a byte count.
                assertEquals(4, data.getInt(2));
                progressed.add(url);
            } else {
                // A failed entry is stage 3 with {code, message} as the second element of its
                // data.
                assertEquals(3, codes[i]);
                JSONObject error = data.getJSONObject(1);
                failures.add(url.substring(url.lastIndexOf('/')) + " " + error.getInt("code") + " " + error.getString("message"));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(base + "/files/a", base + "/files/b")), new HashSet<>(progressed));
        // The 404 reports code -1 with the response code, and the failed connection reports code
        // 2102 with its own message.
        assertEquals(new HashSet<>(Arrays.asList("/gone -1 responseCode error:404", "/x 2102 下载请求连接超时失败")),
                new HashSet<>(failures));
        // The failures do not stop the other files, which are written in full.
        assertArrayEquals(content("a"), Files.readAllBytes(a.toPath()));
        assertArrayEquals(content("b"), Files.readAllBytes(b.toPath()));

        // An entry without its url is refused before anything starts.
        List<PluginResult> refused = download("downloadFile", new JSONArray().put(entry(base + "/files/a", a))
                .put(new JSONObject().put("path", b.getPath())));
        assertEquals(1, refused.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.get(0).getStatus());
        assertTrue(refused.get(0).getMessage(), new JSONObject(refused.get(0).getMessage()).getString("message").startsWith("参数不合法:"));
    }

    @Test
    public void interruptDownloadAnswersTheQueuesProgressOnce() throws Exception {
        // Both entries hit /slow, whose handler holds its answer back until release opens.
        JSONArray entries = new JSONArray().put(entry(base + "/slow/1", new File(root, "slow/1.bin")))
                .put(entry(base + "/slow/2", new File(root, "slow/2.bin")));
        List<PluginResult> answers = calls(1, "MDownloader", "downloadFile", entries);
        long queueId = staged(answers.get(0)).getJSONObject("data").getLong("queueId");
        // Waits until both requests are inside the handler, so both downloads are in flight when
        // the queue is interrupted.
        await(() -> slowArrived.get() == 2);

        // interruptDownload answers the queue's progress at that moment, current 0 of size 2,
        // since neither file has finished.
        PluginResult stopped = calls(1, "MDownloader", "interruptDownload", queueId).get(0);
        assertEquals(PluginResult.Status.OK.ordinal(), stopped.getStatus());
        JSONObject progress = new JSONObject(stopped.getMessage());
        assertEquals(0, progress.getInt("current"));
        assertEquals(2, progress.getInt("size"));

        // The queue is gone: a second interrupt, like one of an unknown queue, is an error.
        PluginResult again = calls(1, "MDownloader", "interruptDownload", queueId).get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), again.getStatus());
        assertTrue(again.getMessage().contains("无法停止该下载队列"));
        // Both downloads end as cancelled, and nothing is written once the server answers.
        await(() -> answers.size() == 3);
        for (int i = 1; i < 3; i++) {
            assertEquals(999, staged(answers.get(i)).getJSONArray("data").getJSONObject(1).getInt("code"));
        }
        // Releasing the server lets it send the bodies; the pause and the looper idle give any
        // late write or answer time to appear before the checks.
        release.countDown();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(new File(root, "slow/1.bin").exists());
        assertFalse(new File(root, "slow/2.bin").exists());
        // Still three: the cancelled downloads send nothing more once the bodies arrive.
        assertEquals(3, answers.size());
    }
}
