/*
 * Drives the image-picker plugin through the host activity and plays every outside party itself.
 * It writes the camera's output into the URI the capture intent names, serves a media store from
 * Gallery.ROWS, and opens and taps the plugin's own screens. setUp registers the manifest's file
 * provider and the Gallery provider, clears the rows and makes a photos folder in which tests
 * build their pictures with image(). A test calls an action, takes the started screen with
 * started(), returns a result by receiveResult or by open, taps and answer, and reads the first
 * answer with ok or error. Pixel checks use near, whose tolerance allows for JPEG loss.
 */
package com.obrevo.shop;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zalrevio.core.base.CoreFileProvider;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static com.obrevo.shop.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ImagePickerPlugin as the web app calls it: camera, album, editor, image and video processing
 * and infos. The test plays the outside apps: it writes what the camera would to EXTRA_OUTPUT,
 * keeps a gallery (the media store) and answers the started screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {
    private MysoftActivity host;
    private Application app;
    /**
     * Folder for all pictures and videos a test builds, inside the app's files directory.
     */
    private File root;

    /** The media store: rows of _id, _data, mime_type. */
    public static class Gallery extends RowsProvider {
        /**
         * Each row is {_id, _data, mime_type}, in that order. The list is static, so setUp clears
         * it before every test.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // With no projection all three columns are returned, as a full query would expect.
            String[] columns = projection != null ? projection : new String[]{"_id", "_data", "mime_type"};
            MatrixCursor cursor = new MatrixCursor(columns);
            // A numeric last segment selects the row with that id, otherwise every row is
            // returned: ".../media/2" gives row 2 alone, ".../media" gives all.
            boolean one = uri.getLastPathSegment().matches("\\d+");
            for (Object[] row : ROWS) {
                if (!one || String.valueOf(row[0]).equals(uri.getLastPathSegment())) {
                    Object[] values = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        int at = Arrays.asList("_id", "_data", "mime_type").indexOf(columns[i]);
                        // Asked columns other than the three known ones come back as null, not as
                        // an error.
                        values[i] = at < 0 ? null : row[at];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.startServers();
        app = RuntimeEnvironment.getApplication();
        // The manifest's FileProvider, which the camera writes through (startServers has cleared
        // the roots the support library caches from an earlier test).
        Robolectric.buildContentProvider(CoreFileProvider.class).create(app.getPackageManager()
                .getProviderInfo(new ComponentName(app, CoreFileProvider.class), PackageManager.GET_META_DATA));
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.ROWS.clear();
        host = TestSupport.openHost();
        root = new File(app.getFilesDir(), "photos");
        // mkdirs returns false when the folder already exists, so an existing folder is accepted
        // too.
        assertTrue(root.mkdirs() || root.isDirectory());
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    private List<PluginResult> call(String action, Object... args) throws Exception {
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        // Does not wait; ok and error wait for the first answer.
        return Bridge.call(host, "ImagePickerPlugin", action, array.toString());
    }

    /** The first answer, which must be OK: its JSON value. */
    private static Object ok(List<PluginResult> answers) throws Exception {
        await(() -> !answers.isEmpty());
        PluginResult answer = answers.get(0);
        assertEquals(answer.getMessage(), PluginResult.Status.OK.ordinal(), answer.getStatus());
        // JSONTokener returns a String, JSONObject or JSONArray depending on the message, and the
        // tests cast it to what each action returns.
        return new JSONTokener(answer.getMessage()).nextValue();
    }

    private static JSONObject error(List<PluginResult> answers) throws Exception {
        await(() -> !answers.isEmpty());
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.get(0).getStatus());
        return new JSONObject(answers.get(0).getMessage());
    }

    /** An image: left half one colour, right half the other; JPEG unless the name ends in .png. */
    private File image(String name, int w, int h, int left, int right) throws Exception {
        // The split is at half the width: for 80x40, columns 0 to 39 take the left colour and 40
        // to 79 the right.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(left);
        canvas.drawRect(0, 0, w / 2f, h, paint);
        paint.setColor(right);
        canvas.drawRect(w / 2f, 0, w, h, paint);
        File file = new File(root, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG quality 95 keeps colours close enough for near's tolerance.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static void exif(File file, String tag, String value) throws Exception {
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(tag, value);
        // saveAttributes writes the tags back into the file in place.
        exif.saveAttributes();
    }

    private static boolean near(int pixel, int colour) {
        // Each channel may differ by less than 40, which allows for JPEG artefacts and scaling.
        return Math.abs(Color.red(pixel) - Color.red(colour)) < 40 && Math.abs(Color.green(pixel) - Color.green(colour)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40;
    }

    private IntentForResult started(Activity by) {
        IntentForResult[] next = {null};
        // The single-element array lets the lambda keep the entry it took; the shadow's queue
        // gives each started screen once.
        await(() -> (next[0] = shadowOf(by).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    /** Opens the started screen as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(IntentForResult started) throws Exception {
        // The class comes from the intent's component name, so the screen built is the one the
        // plugin asked for.
        Class<T> type = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands what the finished screen set back to the one that started it. */
    private static void answer(Activity to, IntentForResult started, Activity done) {
        // The finished screen must have called finish; its result code and data are then passed to
        // the starter under the original intent.
        assertTrue(done.isFinishing());
        shadowOf(to).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private static void tap(Activity activity, String text) {
        View view = TestSupport.findText(activity.getWindow().getDecorView(), text);
        assertTrue(text, view != null);
        TestSupport.tap(view);
    }

    /**
     * Depth-first search that counts the root itself and returns the first match in child order,
     * or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void deniedStorageAndEmptyPathsAreRefused() throws Exception {
        JSONObject denied = error(call("openAlbum", new JSONArray().put(new File(root, "a.jpg").getPath())));
        // Without storage permission the call is refused with code 1100, and the message names the
        // permission.
        assertEquals(1100, denied.getInt("code"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, denied.getString("message"));
        grant();
        JSONObject empty = error(call("openAlbum", new JSONArray(), new JSONObject()));
        // With permission, an empty path list is refused with code 1001.
        assertEquals(1001, empty.getInt("code"));
        assertEquals("paths不能为空", empty.getString("message"));
    }

    @Test
    public void openCameraTakesPhotosEditsThemAndRecordsVideo() throws Exception {
        grant();
        // A photo the camera stored turned (EXIF 90°) comes back upright.
        File shot = image("shot.jpg", 80, 40, Color.RED, Color.BLUE);
        // EXIF orientation 6 means the picture must be turned 90 degrees clockwise to stand
        // upright. The red left half of the 80x40 image becomes the top of a 40x80 picture, so
        // (20, 10) is red and (20, 70) blue.
        exif(shot, ExifInterface.TAG_ORIENTATION, "6");
        String photo = new File(root, "camera/photo.jpg").getPath();
        List<PluginResult> answers = call("openCamera", "file://" + photo, new JSONObject().put("sourceType", "photo"));
        IntentForResult camera = started(host);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera receives a content URI from the app's file provider, not the file path
        // itself.
        assertEquals("com.obrevo.shop.FileProvider", output.getAuthority());
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The path is passed with a file scheme, but the answer is the plain path.
        assertEquals(photo, ok(answers));
        Bitmap upright = BitmapFactory.decodeFile(photo);
        assertEquals(40, upright.getWidth());
        assertEquals(80, upright.getHeight());
        assertTrue(near(upright.getPixel(20, 10), Color.RED));
        assertTrue(near(upright.getPixel(20, 70), Color.BLUE));

        // A turned photo that cannot be decoded (its EXIF, then the end) comes back as it is.
        byte[] jpeg = Files.readAllBytes(shot.toPath());
        // This reads the JPEG as start marker, APP1 marker and then a two-byte big-endian length
        // that counts itself. 4 plus that length is the offset just past the EXIF segment: a
        // length of 52 gives 56.
        int exifEnd = 4 + ((jpeg[4] & 0xff) << 8 | (jpeg[5] & 0xff));
        String broken = new File(root, "camera/broken.jpg").getPath();
        answers = call("openCamera", "file://" + broken, new JSONObject().put("sourceType", "photo"));
        camera = started(host);
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg, 0, exifEnd);
            // The end-of-image marker comes straight after the EXIF data, so the file has tags but
            // no picture to decode or turn.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(broken, ok(answers));

        // With edit: the editor opens on the photo with a square crop frame; turned, then cut.
        String edited = new File(root, "camera/edited.jpg").getPath();
        // Edit with a 1:1 crop frame; this time the path has no file scheme.
        answers = call("openCamera", edited, new JSONObject().put("photoConfig", new JSONObject().put("edit", true)
                .put("editConfig", new JSONObject().put("cropAspectRatio", "1:1").put("autoSelected", 1))));
        camera = started(host);
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(image("wide.jpg", 80, 40, Color.RED, Color.BLUE).toPath()));
        }
        shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult editing = started(host);
        Activity editor = open(editing);
        tap(editor, "旋转");
        tap(editor, "完成");
        answer(host, editing, editor);
        assertEquals(edited, ok(answers));
        Bitmap square = BitmapFactory.decodeFile(edited);
        assertEquals(40, square.getWidth());
        assertEquals(40, square.getHeight());
        assertTrue(near(square.getPixel(20, 5), Color.RED));
        // Turning gives a 40x80 picture with red on top. The 40x40 cut straddles its middle, so
        // the top of the square is red and the bottom blue.
        assertTrue(near(square.getPixel(20, 35), Color.BLUE));

        // A video, at most as long as asked.
        String video = new File(root, "camera/clip.mp4").getPath();
        answers = call("openCamera", video, new JSONObject().put("sourceType", "video")
                .put("videoConfig", new JSONObject().put("recordDuration", 5)));
        IntentForResult recorder = started(host);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.intent.getAction());
        // recordDuration becomes the capture intent's duration limit in seconds.
        assertEquals(5, recorder.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        byte[] clip = "not really an mp4".getBytes("UTF-8");
        try (OutputStream out = app.getContentResolver().openOutputStream(recorder.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(clip);
        }
        shadowOf(host).receiveResult(recorder.intent, Activity.RESULT_OK, null);
        assertEquals(video, ok(answers));
        // The recorded bytes are copied as they are, with no check that they form a real video.
        assertArrayEquals(clip, Files.readAllBytes(new File(video).toPath()));
    }

    @Test
    public void openAlbumCopiesPicksOfTheSystemPickerAndTheAlbum() throws Exception {
        grant();
        File a = image("a.jpg", 30, 20, Color.RED, Color.RED);
        File b = image("b.png", 20, 30, Color.GREEN, Color.GREEN);
        File c = image("c.jpg", 24, 24, Color.BLUE, Color.BLUE);
        Gallery.ROWS.add(new Object[]{1, a.getPath(), "image/jpeg"});
        Gallery.ROWS.add(new Object[]{2, b.getPath(), "image/png"});
        Gallery.ROWS.add(new Object[]{3, c.getPath(), "image/jpeg"});

        // The system picker gives one image, which goes to the first path.
        String first = new File(root, "picked/1.jpg").getPath();
        String second = new File(root, "picked/2.jpg").getPath();
        List<PluginResult> answers = call("openAlbum", new JSONArray().put(first).put(second), new JSONObject());
        IntentForResult picker = started(host);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2")));
        JSONArray picked = (JSONArray) ok(answers);
        assertEquals(1, picked.length());
        assertEquals(0, picked.getJSONObject(0).getInt("code"));
        assertEquals(first, picked.getJSONObject(0).getString("path"));
        // The bytes are copied unchanged, even though the target name ends in .jpg; the second
        // path is left unwritten.
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(first).toPath()));
        assertFalse(new File(second).exists());

        // The album: as many picks as paths, copied in the order they were picked.
        String one = new File(root, "album/1.jpg").getPath();
        String two = new File(root, "album/2.jpg").getPath();
        answers = call("openAlbum", new JSONArray().put(one).put(two), new JSONObject().put("customMode", true));
        IntentForResult albumStart = started(host);
        Activity album = open(albumStart);
        RecyclerView grid = find(album.getWindow().getDecorView(), RecyclerView.class);
        assertEquals(3, grid.getAdapter().getItemCount());
        // Taps the third, first and second cells. The third tap is over the limit of two and only
        // shows the toast, so the picks are c and then a.
        TestSupport.tap(grid.getChildAt(2));
        TestSupport.tap(grid.getChildAt(0));
        TestSupport.tap(grid.getChildAt(1));
        assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
        // The confirm button's label carries the number of picks.
        tap(album, "使用(2)");
        answer(host, albumStart, album);
        picked = (JSONArray) ok(answers);
        assertEquals(2, picked.length());
        assertEquals(one, picked.getJSONObject(0).getString("path"));
        assertEquals(two, picked.getJSONObject(1).getString("path"));
        assertArrayEquals(Files.readAllBytes(c.toPath()), Files.readAllBytes(new File(one).toPath()));
        // The copies follow pick order: c to the first path and a to the second.
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(two).toPath()));
    }

    @Test
    public void editImageEditsOneInTheEditorAndSeveralThroughThePreview() throws Exception {
        grant();
        File src1 = image("src1.jpg", 80, 40, Color.RED, Color.BLUE);
        File src2 = image("src2.png", 30, 30, Color.GREEN, Color.GREEN);

        // One image: only the crop tool is offered (limits [1]); a 2:1 frame is cut out.
        String single = new File(root, "edit/single.jpg").getPath();
        List<PluginResult> answers = call("editImage",
                new JSONArray().put(new JSONObject().put("srcPath", src1.getPath()).put("destPath", single)),
                new JSONObject().put("cropAspectRatio", "2:1").put("limits", new JSONArray().put(1)));
        IntentForResult editing = started(host);
        Activity editor = open(editing);
        assertNull(TestSupport.findText(editor.getWindow().getDecorView(), "旋转"));
        tap(editor, "裁剪");
        tap(editor, "完成");
        answer(host, editing, editor);
        JSONObject result = ((JSONArray) ok(answers)).getJSONObject(0);
        assertEquals(0, result.getInt("code"));
        assertEquals(single, result.getString("destPath"));
        Bitmap cut = BitmapFactory.decodeFile(single);
        assertEquals(80, cut.getWidth());
        // The 80x40 source already is 2:1, so the cut keeps its full size.
        assertEquals(40, cut.getHeight());

        // Several: the preview pages through them; the first is edited (turned), the second
        // is not, and a group whose source is missing is answered at once.
        String m1 = new File(root, "edit/m1.jpg").getPath();
        String m2 = new File(root, "edit/m2.jpg").getPath();
        // Three groups: src1 to m1, a source file that does not exist to m2, and src2 given with a
        // file scheme to m2.
        answers = call("editImage", new JSONArray()
                .put(new JSONObject().put("srcPath", src1.getPath()).put("destPath", m1))
                .put(new JSONObject().put("srcPath", new File(root, "gone.jpg").getPath()).put("destPath", m2))
                .put(new JSONObject().put("srcPath", "file://" + src2.getPath()).put("destPath", m2)), new JSONObject());
        IntentForResult previewStart = started(host);
        Activity preview = open(previewStart);
        tap(preview, "编辑");
        editing = started(preview);
        editor = open(editing);
        tap(editor, "旋转");
        tap(editor, "完成");
        answer(preview, editing, editor);
        tap(preview, "完成");
        answer(host, previewStart, preview);
        JSONArray results = (JSONArray) ok(answers);
        assertEquals(3, results.length());
        // The group whose source does not exist comes first in the answer, then the previewed
        // groups in their order.
        assertEquals(1001, results.getJSONObject(0).getInt("code"));
        assertEquals("srcPath文件不存在", results.getJSONObject(0).getString("message"));
        assertEquals(0, results.getJSONObject(1).getInt("code"));
        assertEquals(m1, results.getJSONObject(1).getString("destPath"));
        assertEquals(-1, results.getJSONObject(2).getInt("code"));
        // The second previewed group was not edited, so it reports -1.
        assertEquals("图片未编辑", results.getJSONObject(2).getString("message"));
        Bitmap turned = BitmapFactory.decodeFile(m1);
        assertEquals(40, turned.getWidth());
        // Only the first image was turned, so m1 is 40x80.
        assertEquals(80, turned.getHeight());
    }

    @Test
    public void imageProcessScalesWatermarksCompressesAndTurns() throws Exception {
        grant();
        // A flat grey 1400x700 photo with a date tag and orientation 6, so scaling, turning and
        // the watermark can each be checked.
        File photo = image("big.jpg", 1400, 700, Color.GRAY, Color.GRAY);
        exif(photo, ExifInterface.TAG_DATETIME, "2020:01:02 03:04:05");
        exif(photo, ExifInterface.TAG_ORIENTATION, "6");
        JSONObject watermark = new JSONObject().put("textBackground", "#0000FF").put("boardPosition", "bottom")
                .put("textColumns", new JSONArray()
                        .put(new JSONObject().put("text", "AAAA AAAA").put("textColor", "#FF0000"))
                        .put(new JSONObject().put("text", "BBBB BBBB").put("textColor", "#00FF00")));
        // The photo must fit a 700x700 box, be compressed with ratio 0.9, be saved to the album
        // and get a two-line watermark strip on a blue background at the bottom.
        Object path = ok(call("imageProcess", "file://" + photo.getPath(), new JSONObject().put("width", 700)
                .put("height", 700).put("ratio", 0.9).put("saveToAlbum", true).put("watermarkConfig", watermark)));
        // The result replaces the source file, and the answer is its absolute path.
        assertEquals(photo.getAbsolutePath(), path);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath()));
        // Scaled into the box (700x350), then turned upright: the strip at the stored bottom is
        // now on the left, each line in its own colour.
        Bitmap done = BitmapFactory.decodeFile(photo.getPath());
        // Scaling by 0.5 fits 1400x700 into the box as 700x350, and turning for orientation 6
        // makes it 350x700.
        assertEquals(350, done.getWidth());
        assertEquals(700, done.getHeight());
        // The strip drawn at the stored bottom ends up on the left after the clockwise turn, with
        // blue background at its edge and grey well to the right.
        assertTrue(near(done.getPixel(2, 350), Color.BLUE));
        assertTrue(near(done.getPixel(300, 350), Color.GRAY));
        int red = 0;
        int green = 0;
        // Counts strongly red and strongly green pixels in the left 120 columns; more than 20 of
        // each shows both lines were drawn in their colours.
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 700; y++) {
                int pixel = done.getPixel(x, y);
                red += Color.red(pixel) > 150 && Color.green(pixel) < 110 ? 1 : 0;
                green += Color.green(pixel) > 150 && Color.red(pixel) < 110 ? 1 : 0;
            }
        }
        assertTrue("red " + red + " green " + green, red > 20 && green > 20);
        ExifInterface exif = new ExifInterface(photo.getPath());
        assertEquals("2020:01:02 03:04:05", exif.getAttribute(ExifInterface.TAG_DATETIME));
        // The date tag is kept, and orientation is reset to normal because the pixels are already
        // upright.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        // Nothing to change: the original comes back untouched.
        File other = image("keep.png", 40, 40, Color.RED, Color.GREEN);
        byte[] bytes = Files.readAllBytes(other.toPath());
        assertEquals(other.getPath(), ok(call("imageProcess", other.getPath(),
                new JSONObject().put("keepOrigin", true).put("ratio", 1))));
        assertArrayEquals(bytes, Files.readAllBytes(other.toPath()));
    }

    @Test
    public void videoProcessRewritesTheVideoWithProgress() throws Exception {
        grant();
        File video = new File(root, "clip.mp4");
        // 300000 zero bytes stand in for a 640x360 video, through metadata registered with
        // Robolectric's retriever.
        byte[] bytes = new byte[300_000];
        Files.write(video.toPath(), bytes);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        List<PluginResult> answers = call("videoProcess", video.getPath(), new JSONObject().put("ratio", 0.5).put("saveToAlbum", true));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog is checked straight after the call, before the answer arrives.
        assertEquals("视频处理中", shadowOf(dialog).getMessage().toString());
        assertEquals(video.getAbsolutePath(), ok(answers));
        await(() -> !dialog.isShowing());
        assertEquals(bytes.length, video.length());
        // The processed video keeps its length, and the folder still holds one file, so no
        // temporary copy is left behind.
        assertEquals(1, root.list().length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getAbsolutePath()));

        // A still image has no video metadata and is refused with 1001.
        JSONObject notVideo = error(call("videoProcess", image("still.jpg", 10, 10, Color.RED, Color.RED).getPath()));
        assertEquals(1001, notVideo.getInt("code"));
        assertEquals("非视频文件", notVideo.getString("message"));
    }

    @Test
    public void getImageInfoReadsDateSizeAndBytes() throws Exception {
        grant();
        File dated = image("dated.jpg", 64, 48, Color.RED, Color.BLUE);
        exif(dated, ExifInterface.TAG_DATETIME, "2021:05:06 07:08:09");
        exif(dated, ExifInterface.TAG_ORIENTATION, "6");
        JSONObject info = (JSONObject) ok(call("getImageInfo", "file://" + dated.getPath()));
        assertEquals("2021:05:06 07:08:09", info.getString("dateTime"));
        // Width and height are reported as stored, 64x48, even though orientation 6 is set.
        assertEquals(64, info.getInt("width"));
        assertEquals(48, info.getInt("height"));
        assertEquals(dated.length(), info.getLong("size"));

        File plain = image("plain.png", 20, 10, Color.GREEN, Color.GREEN);
        info = (JSONObject) ok(call("getImageInfo", plain.getPath()));
        // A PNG without a date tag gives no dateTime key at all.
        assertFalse(info.has("dateTime"));
        assertEquals(20, info.getInt("width"));
        assertEquals(plain.length(), info.getLong("size"));
    }

    @Test
    public void getVideoInfoReadsMetadataAndSavesTheFirstFrame() throws Exception {
        grant();
        File video = new File(root, "info.mp4");
        Files.write(video.toPath(), new byte[1234]);
        String path = video.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        // The date is stored in UTC; the expected dateTime below is that moment formatted in the
        // default time zone as yyyy:MM:dd HH:mm:ss.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DATE, "20200102T030405.000Z");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12345");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // The red frame is registered at time 1, so the saved first frame should be red and 64
        // wide.
        ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
        File first = new File(root, "frames/first.jpg");
        JSONObject info = (JSONObject) ok(call("getVideoInfo", path,
                new JSONObject().put("firstFramePath", "file://" + first.getPath())));
        assertEquals(12345, info.getLong("duration"));
        assertEquals(640, info.getInt("width"));
        assertEquals(360, info.getInt("height"));
        assertEquals(90, info.getInt("rotate"));
        assertEquals(1234, info.getLong("size"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
        String local = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault())
                .format(utc.parse("2020-01-02 03:04:05 UTC"));
        assertEquals(local, info.getString("dateTime"));
        // The frame path was given with a file scheme, but the answer is the plain absolute path.
        assertEquals(first.getAbsolutePath(), info.getString("firstFramePath"));
        Bitmap saved = BitmapFactory.decodeFile(first.getPath());
        assertEquals(64, saved.getWidth());
        assertTrue(near(saved.getPixel(30, 18), Color.RED));

        // A video whose length is not known is answered with an error.
        File unknown = new File(root, "unknown.mp4");
        Files.write(unknown.toPath(), new byte[10]);
        ShadowMediaMetadataRetriever.addMetadata(unknown.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(unknown.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        // Metadata without a duration is answered with error code -1.
        assertEquals(-1, error(call("getVideoInfo", unknown.getPath(), new JSONObject())).getInt("code"));
    }
}
