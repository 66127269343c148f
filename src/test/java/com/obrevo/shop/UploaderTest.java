/*
 * Tests the MUploader Cordova plugin through Bridge.call on a hybrid host opened by TestSupport,
 * with a JDK HttpServer on a free loopback port as the upload target. The /upload handler records
 * each request's content type, X-Token header and body in uploads and replies with a running
 * count. The /slow handler holds each request on a latch until tearDown releases it, so uploads
 * can be interrupted in flight. Plugin answers collect in a list that calls and upload poll with
 * TestSupport.await. The status codes checked are 1 for queued with a queueId, 4 for a file done
 * with its counts, 3 for a file's failure and 2 for the queue's finish. The last test calls
 * UploadUtils directly on its own thread to see how an error status or a short reply is reported.
 */
package com.obrevo.shop;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalrevio.mysoftlib.MysoftActivity;
import com.zalrevio.plugin.downloader.UploadUtils;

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

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.obrevo.shop.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The MUploader plugin as the web app calls it, sending files to a server the test runs on this machine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploaderTest {
    private MysoftActivity host;
    /**
     * A folder under the app's files directory where each test writes the files it uploads.
     */
    private File root;
    private HttpServer server;
    /**
     * The server's address with the port picked at start, to which each test appends a path.
     */
    private String base;
    /** Each upload the server took: its headers of note and its whole body. */
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    /** Holds the /slow answers back until released. */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts /slow requests that reached the handler; the interrupt test waits for 2 so both
     * uploads are in flight before it interrupts.
     */
    private final AtomicInteger slowArrived = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServers();
        Application app = RuntimeEnvironment.getApplication();
        host = TestSupport.openHost();
        root = new File(app.getFilesDir(), "up");
        assertTrue(root.mkdirs() || root.isDirectory());

        // Port 0 lets the system pick a free port and backlog 0 takes the default; the real port
        // is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets both /slow handlers block at once; the JDK server's default runs
        // handlers on its single dispatcher thread, so the second slow request would not be taken
        // while the first waits.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/upload", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(readAll(in), StandardCharsets.UTF_8);
            }
            // Each record starts with type=, so tests check the content type by prefix and the
            // headers and body by substring.
            uploads.add("type=" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "\ntoken=" + exchange.getRequestHeaders().getFirst("X-Token") + "\n" + body);
            // The reply carries the number of uploads recorded when it is built, so after one
            // upload it reads saved 1 and after two saved 2.
            byte[] reply = ("saved " + uploads.size()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/slow", exchange -> {
            // The body is drained before counting, so a counted request has been fully sent and is
            // waiting on its answer.
            readAll(exchange.getRequestBody());
            slowArrived.incrementAndGet();
            try {
                // The wait is capped at 20 seconds, so an unreleased handler still ends.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets blocked /slow handlers answer before stop(0) closes the
        // server without waiting.
        release.countDown();
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Passes the arguments as a JSON array string, as the web app would. Bridge.call returns a
     * list that fills as the plugin answers; this waits until at least count answers are in, and
     * later answers still land in the same list after it returns.
     */
    private List<PluginResult> calls(int count, String action, Object... args) throws Exception {
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        List<PluginResult> answers = Bridge.call(host, "MUploader", action, array.toString());
        await(() -> answers.size() >= count);
        return answers;
    }

    /** Calls uploadFile and waits for the answer that releases the JS callback. */
    private List<PluginResult> upload(Object... args) throws Exception {
        List<PluginResult> answers = calls(1, "uploadFile", args);
        // An answer that keeps the callback means more will follow, so waiting until the newest
        // one has it cleared waits for the last. A queue stopped by a failure keeps the callback,
        // so such a call has to use calls, as the mode 1 case does.
        await(() -> !answers.get(answers.size() - 1).getKeepCallback());
        return answers;
    }

    private static JSONObject staged(PluginResult answer) throws Exception {
        // The message is the assertion's text, so a plugin error shows what the plugin said before
        // the JSON is parsed.
        assertEquals(answer.getMessage(), PluginResult.Status.OK.ordinal(), answer.getStatus());
        return new JSONObject(answer.getMessage());
    }

    private File file(String name, String content) throws Exception {
        File file = new File(root, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private JSONObject entry(String url, File file, JSONObject params) throws Exception {
        return new JSONObject().put("url", url).put("path", "file://" + file.getPath()).put("params", params);
    }

    @Test
    public void uploadFileSendsEachFileWithItsParamsAndTheHeaders() throws Exception {
        JSONArray files = new JSONArray()
                .put(entry(base + "/upload", file("a.txt", "first file"), new JSONObject().put("shopId", "S1")))
                .put(entry(base + "/upload", file("b.txt", "second file"), new JSONObject().put("shopId", "S2")));
        // Two files with an X-Token header of t-7 should give four answers: queued, one progress
        // per file and the finish.
        List<PluginResult> answers = upload(files, new JSONObject().put("httpHeaderFields", new JSONObject().put("X-Token", "t-7")));

        assertEquals(4, answers.size());
        assertEquals(1, staged(answers.get(0)).getInt("code"));
        assertTrue(staged(answers.get(0)).getJSONObject("data").has("queueId"));
        List<String> results = new ArrayList<>();
        // Answers 1 and 2 report i files done of 2. The replies are gathered rather than matched
        // to positions, since the files may finish in either order.
        for (int i = 1; i < 3; i++) {
            JSONObject progress = staged(answers.get(i));
            assertEquals(4, progress.getInt("code"));
            JSONArray data = progress.getJSONArray("data");
            // The entry comes back with the server's reply; then done and total files.
            results.add(data.getJSONObject(0).getString("result"));
            assertEquals(i, data.getInt(1));
            assertEquals(2, data.getInt(2));
        }
        assertEquals(2, staged(answers.get(3)).getInt("code"));
        assertTrue(results.toString(), results.contains("saved 1") && results.contains("saved 2"));

        // Each file goes as its own multipart request with the header, a file part under the name
        // file, and its shopId field.
        assertEquals(2, uploads.size());
        for (String upload : uploads) {
            assertTrue(upload, upload.startsWith("type=multipart/form-data"));
            assertTrue(upload, upload.contains("token=t-7"));
            assertTrue(upload, upload.contains("name=\"file\"; filename="));
        }
        String all = String.join("\n", uploads);
        assertTrue(all, all.contains("filename=\"a.txt\"") && all.contains("first file"));
        assertTrue(all, all.contains("filename=\"b.txt\"") && all.contains("second file"));
        assertTrue(all, all.contains("name=\"shopId\"") && all.contains("S1") && all.contains("S2"));
    }

    @Test
    public void modeZeroGoesOnPastAMissingFileAndOtherModesStopThere() throws Exception {
        File missing = new File(root, "missing.txt");
        JSONArray files = new JSONArray()
                .put(entry(base + "/upload", file("c.txt", "third"), new JSONObject()))
                .put(entry(base + "/upload", missing, new JSONObject()))
                .put(entry(base + "/upload", file("d.txt", "fourth"), new JSONObject()));
        // With no mode given, the queue goes on past the missing middle file: one failure naming
        // it with code -1, a finish, and two uploads sent.
        List<PluginResult> answers = upload(files);

        int max = 0;
        int failures = 0;
        for (int i = 1; i < answers.size() - 1; i++) {
            JSONObject stage = staged(answers.get(i));
            JSONArray data = stage.getJSONArray("data");
            if (stage.getInt("code") == 3) {
                failures++;
                assertEquals("file://" + missing.getPath(), data.getJSONObject(0).getString("path"));
                assertEquals(-1, data.getJSONObject(1).getInt("code"));
                assertEquals("file not exist!", data.getJSONObject(1).getString("message"));
            } else {
                assertEquals(4, stage.getInt("code"));
                max = Math.max(max, data.getInt(1));
            }
        }
        assertEquals(1, failures);
        // Progress reaching 3 of three files shows the failed file is counted among those handled.
        assertEquals(3, max);
        assertEquals(2, staged(answers.get(answers.size() - 1)).getInt("code"));
        assertEquals(2, uploads.size());

        // Mode 1: the missing file first stops the queue; nothing is sent and no finish follows.
        uploads.clear();
        JSONArray stopping = new JSONArray().put(entry(base + "/upload", missing, new JSONObject()))
                .put(entry(base + "/upload", file("e.txt", "fifth"), new JSONObject()));
        // Only two answers come, the queued one and the failure, so calls waits for exactly those;
        // upload would wait for a callback that is never released.
        List<PluginResult> stopped = calls(2, "uploadFile", stopping, new JSONObject().put("mode", 1));
        assertEquals(2, stopped.size());
        assertEquals(3, staged(stopped.get(1)).getInt("code"));
        // The JS callback is kept, as for any file's failure; nothing else arrives.
        assertTrue(stopped.get(1).getKeepCallback());
        // Both real time and looper time pass before the recount, so a late answer would have had
        // time to arrive.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, stopped.size());
        assertTrue(uploads.isEmpty());
    }

    @Test
    public void interruptUploadCancelsTheFilesInFlight() throws Exception {
        JSONArray files = new JSONArray()
                .put(entry(base + "/slow", file("f.txt", "sixth"), new JSONObject()))
                .put(entry(base + "/slow", file("g.txt", "seventh"), new JSONObject()));
        // Only the queued answer is awaited here, since /slow holds both requests open.
        List<PluginResult> answers = calls(1, "uploadFile", files);
        long queueId = staged(answers.get(0)).getJSONObject("data").getLong("queueId");
        await(() -> slowArrived.get() == 2);

        PluginResult stopped = calls(1, "interruptUpload", queueId).get(0);
        assertEquals(PluginResult.Status.OK.ordinal(), stopped.getStatus());
        // The interrupt reports 0 files finished out of the 2 queued.
        assertEquals(0, new JSONObject(stopped.getMessage()).getInt("current"));
        assertEquals(2, new JSONObject(stopped.getMessage()).getInt("size"));
        // Both calls end as cancelled.
        await(() -> answers.size() == 3);
        for (int i = 1; i < 3; i++) {
            JSONObject stage = staged(answers.get(i));
            assertEquals(3, stage.getInt("code"));
            assertEquals(999, stage.getJSONArray("data").getJSONObject(1).getInt("code"));
        }

        PluginResult again = calls(1, "interruptUpload", queueId).get(0);
        // A second interrupt of the same queue answers with an error and code -1.
        assertEquals(PluginResult.Status.ERROR.ordinal(), again.getStatus());
        assertEquals(-1, new JSONObject(again.getMessage()).getInt("code"));
    }

    @Test
    public void uploadUtilsCountsAnErrorStatusOrABrokenReplyAsAFailure() throws Exception {
        // These paths are added to the running server: /refused answers 500 with no body, and /cut
        // promises 100 bytes but sends the 9 of only part and closes.
        server.createContext("/refused", exchange -> {
            readAll(exchange.getRequestBody());
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/cut", exchange -> {
            readAll(exchange.getRequestBody());
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("only part".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        for (String path : new String[]{"/refused", "/cut"}) {
            List<String> told = new CopyOnWriteArrayList<>();
            UploadUtils.UploadBean bean = new UploadUtils.UploadBean();
            bean.localPath = file("h.txt", "eighth").getPath();
            // upload is called off the test thread so the test thread can keep running the looper
            // in await; the daemon flag keeps a call that never returns from holding the JVM open.
            Thread uploading = new Thread(() -> UploadUtils.getInstance(RuntimeEnvironment.getApplication())
                    .upload(base + path, Collections.singletonList(bean), new UploadUtils.UploadCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onProgress(int current, int size) {
                            told.add("progress");
                        }

                        @Override
                        public void onComplete() {
                            told.add("complete");
                        }

                        @Override
                        public void onFailure(UploadUtils.UploadBean failed, String info) {
                            told.add("failure");
                        }
                    }));
            uploading.setDaemon(true);
            uploading.start();
            // For both paths, the first callback must be the failure, with no progress or
            // completion reported before it.
            await(() -> !told.isEmpty());
            assertEquals(path, "failure", told.get(0));
        }
    }
}
