package com.obrevo.shop;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.zalrevio.mysoftlib.MysoftActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.obrevo.shop.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The MFileManager plugin as the web app calls it: files, folders, zip and 7z archives. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileManagerTest {
    /**
     * Web host the plugin runs in, opened anew by setUp before each test.
     */
    private MysoftActivity host;
    /**
     * Shared parent folder of every path the tests create.
     */
    private File root;

    @Before
    public void setUp() {
        TestSupport.startServers();
        Application app = RuntimeEnvironment.getApplication();
        host = TestSupport.openHost();
        root = new File(app.getFilesDir(), "fm");
        // mkdirs returns false when the folder already exists, so isDirectory covers that case;
        // the assertion fails only if the folder could not be made.
        assertTrue(root.mkdirs() || root.isDirectory());
    }

    /** Calls the plugin and waits until it has sent count answers. */
    private List<PluginResult> calls(int count, String action, Object... args) throws Exception {
        // Arguments are packed into one JSONArray in order, the shape Cordova hands to a plugin; a
        // JSONArray given as an argument stays nested as an inner array.
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        // The returned list fills as answers arrive, so it may still be empty at this point.
        List<PluginResult> answers = Bridge.call(host, "MFileManager", action, array.toString());
        // Waits for at least count answers; with a count of 1, later answers such as unzip
        // progress may still be arriving when this returns.
        await(() -> answers.size() >= count);
        return answers;
    }

    private PluginResult call(String action, Object... args) throws Exception {
        return calls(1, action, args).get(0);
    }

    /**
     * Fails unless the status is OK, using the message as the assertion text, then parses the
     * message as JSON and returns its value as a string: a quoted "11" or a bare 11 both give 11,
     * and true gives "true".
     */
    private static String ok(PluginResult answer) throws Exception {
        assertEquals(answer.getMessage(), PluginResult.Status.OK.ordinal(), answer.getStatus());
        // The message is JSON text: a string answer comes quoted.
        return new JSONTokener(answer.getMessage()).nextValue().toString();
    }

    /**
     * Errors carry a JSON object with code -1 and a readable message; only the message is
     * returned, for contains checks.
     */
    private static String errorMessage(PluginResult answer) throws Exception {
        assertEquals(answer.getMessage(), PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        JSONObject error = new JSONObject(answer.getMessage());
        assertEquals(-1, error.getInt("code"));
        return error.getString("message");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Makes any missing parent folders first, then overwrites existing content.
     */
    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void filesAndFoldersAreMadeReadAndListed() throws Exception {
        File dir = new File(root, "a/b");
        File note = new File(dir, "note.txt");
        assertEquals("false", ok(call("exists", dir.getPath())));
        ok(call("mkdirs", "file://" + dir.getPath()));
        assertTrue(dir.isDirectory());
        assertEquals("true", ok(call("exists", "file://" + dir.getPath())));
        // type answers 0 for a folder and 1 for a file.
        assertEquals("0", ok(call("type", dir.getPath())));

        // createFile replaces the content; without content the file holds "##Empty".
        ok(call("createFile", "file://" + note.getPath(), "hello"));
        assertEquals("hello", read(note));
        assertEquals("1", ok(call("type", note.getPath())));
        File empty = new File(root, "c/empty.txt");
        ok(call("createFile", empty.getPath()));
        assertEquals("##Empty", read(empty));
        // A path that is not absolute is refused with an error.
        assertTrue(errorMessage(call("createFile", "relative/x.txt", "x")).contains("path路径不合法"));

        // appendContent adds to a file, or makes it.
        ok(call("appendContent", note.getPath(), " world"));
        assertEquals("hello world", read(note));
        File fresh = new File(dir, "fresh.txt");
        ok(call("appendContent", "file://" + fresh.getPath(), "new"));
        assertEquals("new", read(fresh));
        // Empty content is an error here, unlike createFile, which writes a placeholder instead.
        assertTrue(errorMessage(call("appendContent", note.getPath(), "")).contains("content不能为空"));

        assertEquals("hello world", ok(call("readFile", note.getPath())));
        // 11 is the byte length of "hello world" in UTF-8.
        assertEquals("11", ok(call("getLength", note.getPath())));
        // The expected md5 is the raw 16-byte digest in Base64 without line breaks, not a hex
        // string.
        String md5 = Base64.encodeToString(MessageDigest.getInstance("MD5")
                .digest("hello world".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        assertEquals(md5, ok(call("md5", "file://" + note.getPath())));

        // The listing is not recursive: only the direct child b appears, not the files inside it.
        JSONArray listed = new JSONArray(ok(call("contentsOfDirectory", new File(root, "a").getPath())));
        assertEquals(1, listed.length());
        JSONObject b = listed.getJSONObject(0);
        assertEquals("b", b.getString("name"));
        assertTrue(b.getBoolean("isDirectory"));
        assertFalse(b.getBoolean("isFile"));
        assertEquals(14, b.getLong("length")); // note.txt 11 + fresh.txt 3
        assertEquals(dir.getAbsolutePath(), b.getString("path"));
        // Listing a file instead of a folder is an error.
        assertTrue(errorMessage(call("contentsOfDirectory", note.getPath())).contains("无效的文件夹路径"));
    }

    @Test
    public void copyMoveAndDeleteAndMissingFiles() throws Exception {
        File src = new File(root, "src.txt");
        write(src, "payload");
        File copy = new File(root, "copies/deep/copy.txt");
        // The missing copies/deep folders are made on the way, and the source stays in place.
        ok(call("copyFile", src.getPath(), "file://" + copy.getPath()));
        assertEquals("payload", read(copy));
        assertTrue(src.exists());

        File moved = new File(root, "moved.txt");
        // A third argument of true turns the copy into a move, so the source is removed.
        ok(call("copyFile", src.getPath(), moved.getPath(), true));
        assertEquals("payload", read(moved));
        assertFalse(src.exists());

        // deleteFile removes a folder together with everything in it.
        ok(call("deleteFile", new File(root, "copies").getPath()));
        assertFalse(new File(root, "copies").exists());
        ok(call("deleteFile", "file://" + moved.getPath()));
        assertFalse(moved.exists());

        // A file that is not there.
        String missing = new File(root, "missing.txt").getPath();
        // exists answers false instead of failing, while each action below reports an error, some
        // in Chinese and some in English.
        assertEquals("false", ok(call("exists", missing)));
        assertTrue(errorMessage(call("type", missing)).contains("文件不存在"));
        assertTrue(errorMessage(call("getLength", missing)).contains("file not exists"));
        assertTrue(errorMessage(call("md5", missing)).contains("file not exists"));
        assertTrue(errorMessage(call("readFile", missing)).contains("file not exists"));
        // moved was deleted above, so this copy targets an existing name from a missing source.
        assertTrue(errorMessage(call("copyFile", missing, moved.getPath())).contains("复制失败"));
        assertTrue(errorMessage(call("deleteFile", missing)).contains("删除失败"));
        assertTrue(errorMessage(call("contentsOfDirectory", missing)).contains("指定的文件夹路径不存在"));
    }

    @Test
    public void zipThenUnzipReportsProgressAndRefusesEntriesOutsideTheFolder() throws Exception {
        File one = new File(root, "in/one.txt");
        File folder = new File(root, "in/folder");
        write(one, "first");
        write(new File(folder, "two.txt"), "second");
        File zip = new File(root, "out/bundle.zip");
        ok(call("zipFile", zip.getPath(), new JSONArray().put(one.getPath()).put("file://" + folder.getPath())));
        assertTrue(zip.isFile());

        File dest = new File(root, "unzipped");
        // Only the first answer is awaited here; the rest are collected by the next wait.
        List<PluginResult> answers = calls(1, "unZipFile", "file://" + zip.getPath(), dest.getPath());
        // Waits until the latest answer is the one that releases the callback.
        await(() -> !answers.get(answers.size() - 1).getKeepCallback());
        List<Integer> progress = new ArrayList<>();
        // Expected sequence: code 1 to start, then code 2 answers with a percentage in data, then
        // a final code 3; every answer before the last keeps the callback.
        for (int i = 0; i < answers.size(); i++) {
            PluginResult answer = answers.get(i);
            JSONObject message = new JSONObject(ok(answer));
            int code = message.getInt("code");
            assertEquals(answer.getMessage(), i < answers.size() - 1, answer.getKeepCallback());
            if (i == 0) {
                assertEquals(1, code);
            } else if (i < answers.size() - 1) {
                assertEquals(2, code);
                progress.add(message.getInt("data"));
            } else {
                assertEquals(3, code);
            }
        }
        // At least two progress steps, and the last one is 100.
        assertTrue(progress.toString(), progress.size() >= 2);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Top-level entries land directly under dest by their base name, and the folder keeps its
        // name and inner layout.
        assertEquals("first", read(new File(dest, "one.txt")));
        assertEquals("second", read(new File(dest, "folder/two.txt")));

        // A zip whose entry climbs out of the destination is refused before anything is written.
        File evil = new File(root, "evil.zip");
        // Hand-built archive: a harmless first entry, then one named ../escaped.txt that would
        // land in root beside target.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            out.putNextEntry(new ZipEntry("fine.txt"));
            out.write("ok".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("bad".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File target = new File(root, "target");
        List<PluginResult> refused = calls(1, "unZipFile", evil.getPath(), target.getPath());
        // Only one answer arrives, the error, with no start or progress answer before it.
        assertEquals(1, refused.size());
        assertTrue(errorMessage(refused.get(0)).contains("invalid entry: ../escaped.txt"));
        assertFalse(new File(root, "escaped.txt").exists());
        // fine.txt comes before the bad entry yet is also absent, so every entry is checked before
        // any is extracted.
        assertFalse(new File(target, "fine.txt").exists());

        // The literal string null counts as an empty source path.
        assertTrue(errorMessage(call("unZipFile", "null", dest.getPath())).contains("srcPath不能为空"));
    }

    @Test
    public void sevenZipRoundTrip() throws Exception {
        File one = new File(root, "seven/one.txt");
        File folder = new File(root, "seven/folder");
        // 100,000 bytes repeating the values 0 to 250 compress well, so the archive must end up
        // smaller than this file alone.
        byte[] big = new byte[100_000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i % 251);
        }
        write(one, "lzma text");
        folder.mkdirs();
        Files.write(new File(folder, "big.bin").toPath(), big);
        write(new File(folder, "sub/three.txt"), "third");
        // Names may hold a quote.
        File quoted = new File(root, "seven/it's.txt");
        write(quoted, "quoted");

        // Quotes in the archive name and in the output folder name, and a space in the latter,
        // must survive whatever the plugin does with these paths.
        File archive = new File(root, "packed/all'7z.7z");
        ok(call("lzmaFile", "file://" + archive.getPath(), new JSONArray().put(one.getPath()).put(folder.getPath()).put(quoted.getPath())));
        assertTrue(archive.isFile());
        assertTrue(archive.length() < big.length);

        // The output folder does not exist beforehand.
        File out = new File(root, "unpacked 'dir'");
        ok(call("unLzmaFile", archive.getPath(), "file://" + out.getPath()));
        // As with zip, top-level files and folders sit directly under the output folder.
        assertEquals("lzma text", read(new File(out, "one.txt")));
        assertEquals("quoted", read(new File(out, "it's.txt")));
        assertArrayEquals(big, Files.readAllBytes(new File(out, "folder/big.bin").toPath()));
        assertEquals("third", read(new File(out, "folder/sub/three.txt")));
    }
}
