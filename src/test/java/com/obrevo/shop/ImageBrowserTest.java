/*
 * Drives the image-browser plugin through a host activity as the web app would, then checks what
 * the browser activity shows and which answers the plugin sends back. setUp starts a local HTTP
 * server, and the URL built on base decides each page's outcome: any path ending in .png without
 * "missing" gets the same blue PNG, and every other path gets a 404. Each test calls an action
 * through call, takes the requested ImagePagerActivity from the host with browser(), drives its
 * pages and ends with close(), which hands the host a cancelled result. The helpers find event
 * answers by their JSON "code". The shown codes are 1 opened, 2 loaded, 3 failed, 4 closed, 5
 * after a save, 6 after a picture change and 7 for a video the web app must download.
 */
package com.obrevo.shop;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;
import com.zalrevio.mysoftlib.MysoftActivity;
import com.zalrevio.plugin.imagebrowser.ImageFragment;
import com.zalrevio.plugin.imagebrowser.ImagePagerActivity;
import com.zalrevio.plugin.imagebrowser.ToolbarImageFragment;
import com.zalrevio.plugin.imagebrowser.VideoFragment;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.obrevo.shop.TestSupport.await;
import static com.obrevo.shop.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The MImageBrowser plugin as the web app calls it: the image and video browser and its events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageBrowserTest {
    /**
     * Colour of every PNG the server returns; the saved-picture check expects strong blue and
     * little red at a point away from the watermark, which follows from this value.
     */
    private static final int BLUE = 0xFF2060E0;
    private Application app;
    private MysoftActivity host;
    private HttpServer server;
    private String base;
    /**
     * Written by browser() from the start it consumes and read by close(), so close must follow
     * the browser() call for the same open.
     */
    private int requestCode;
    /**
     * Only openVideo assigns this; the video tests read their events from it, while call's local
     * list of the same name is what other tests use.
     */
    private List<PluginResult> answers;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServers();
        app = RuntimeEnvironment.getApplication();
        // A new process: the image loader singleton is not set up yet.
        if (ImageLoader.getInstance().isInited()) {
            // If an earlier test in this JVM left the loader initialised, destroy returns it to
            // the uninitialised state so the plugin sets it up afresh.
            ImageLoader.getInstance().destroy();
        }
        byte[] png = png(BLUE);
        // Port 0 lets the operating system choose a free port, which is read back below; a backlog
        // of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For example "/a.png" gets 200 and the PNG, "/missing.png" gets 404, and "/clip.mp4"
            // gets 404 with the text body.
            boolean found = path.endsWith(".png") && !path.contains("missing");
            byte[] body = found ? png : "not found".getBytes();
            // The length header equals the body size, so the client reads exactly these bytes and
            // the stream can be closed right after writing.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The host is opened last, after the server is listening, so any request the plugin makes
        // can already be answered.
        host = TestSupport.openHost();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    private static byte[] png(int color) {
        // A 120x90 bitmap filled with one colour, compressed to PNG; PNG is lossless, so decoded
        // pixels keep the exact colour.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Every argument is appended to one JSON array whose string form goes to the bridge. The
     * method waits until at least one answer exists and returns the same list, which can keep
     * growing as later events arrive.
     */
    private List<PluginResult> call(String action, Object... args) throws Exception {
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        List<PluginResult> answers = Bridge.call(host, "MImageBrowser", action, array.toString());
        await(() -> !answers.isEmpty());
        return answers;
    }

    /** The browser the plugin asked for, started as the system would. */
    private ActivityController<ImagePagerActivity> browser() {
        // Robolectric's getNextStartedActivityForResult takes the entry off the shadow's queue, so
        // each open is matched by exactly one browser() call.
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        Intent started = asked.intent;
        requestCode = asked.requestCode;
        assertEquals(ImagePagerActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible; idling
        // the main looper then runs work the activity posted, such as building pages.
        ActivityController<ImagePagerActivity> controller =
                Robolectric.buildActivity(ImagePagerActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Closes the browser; the host gets its result as from the system, under the browser's request
     * code (Robolectric's receiveResult would match the later plain start of the same activity).
     */
    private void close(ActivityController<ImagePagerActivity> browser) {
        // finish() comes first so the activity is finishing when its lifecycle is run down to
        // destroy.
        browser.get().finish();
        browser.pause().stop().destroy();
        // onActivityResult is protected on Activity, so it is called by reflection with the stored
        // request code, a cancelled result and no data.
        ReflectionHelpers.callInstanceMethod(Activity.class, host, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_CANCELED),
                ReflectionHelpers.ClassParameter.from(Intent.class, null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<position>" form; the
     * lookup gives null for a position the pager has not created.
     */
    private static Fragment page(ImagePagerActivity browser, int position) {
        View pager = browser.findViewById(R.id.view_pager);
        return browser.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    private static void awaitBitmap(Fragment page) {
        ImageView image = page.getView().findViewById(R.id.image);
        // A BitmapDrawable shows that a decoded bitmap is in place; a placeholder of another
        // Drawable type keeps the wait going.
        await(() -> image.getDrawable() instanceof BitmapDrawable);
    }

    /** The answer as JSON: {"code":..., "data":...} for the events. */
    private static JSONObject json(PluginResult answer) throws Exception {
        // The message is the failure text, so a non-OK answer shows what the plugin sent.
        assertEquals(answer.getMessage(), PluginResult.Status.OK.ordinal(), answer.getStatus());
        return new JSONObject(answer.getMessage());
    }

    private static JSONObject event(List<PluginResult> answers, int code) throws Exception {
        for (PluginResult answer : answers) {
            // Matches on the raw text, so "code" must be the first key with no space after the
            // colon. The trailing comma keeps code 2 from matching an answer whose code is 20; the
            // first match wins and null means none yet.
            if (answer.getMessage().startsWith("{\"code\":" + code + ",")) {
                return json(answer);
            }
        }
        return null;
    }

    private static JSONObject awaitEvent(List<PluginResult> answers, int code) throws Exception {
        await(() -> {
            try {
                return event(answers, code) != null;
            } catch (Exception e) {
                // The await condition cannot throw checked exceptions, so a JSON or assertion
                // failure is rethrown as an AssertionError.
                throw new AssertionError(e);
            }
        });
        return event(answers, code);
    }

    /** The close event came, as the final answer of the call. */
    private static void assertClosed(List<PluginResult> answers) throws Exception {
        for (PluginResult answer : answers) {
            // json asserts OK status on every answer it reaches, so all answers before the close
            // must be OK as well.
            if (json(answer).getInt("code") == 4) {
                // The close is the last answer: it must release the callback so the web side stops
                // listening.
                assertFalse(answer.getKeepCallback());
                return;
            }
        }
        throw new AssertionError("not closed: " + answers.size() + " answers");
    }

    /** Picks the row with that text in the shown item dialog. */
    private static void pick(String row) {
        // Uses the dialog shown most recently, so the pick must follow the tap or long press that
        // opened it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (row.equals(dialog.getListView().getAdapter().getItem(i).toString())) {
                // Clicks by position with no row view; the row is found by comparing each adapter
                // item's toString with the label.
                dialog.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    private static void longPress(View view) {
        // Both events share one down time; idling a full second between them is longer than the
        // long-press timeout, so the long-click runs before the up event.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openShowsThePagesAndSavesOnLongPressWithTheWatermark() throws Exception {
        File local = new File(app.getFilesDir(), "local.png");
        Files.write(local.toPath(), png(Color.GREEN));
        // The local file is green and read from disk rather than served, while the blank entry
        // sits between the two served URLs.
        JSONArray urls = new JSONArray().put(base + "a.png").put("").put(base + "b.png").put("file://" + local);
        // isSave turns on the long-press save, and text with textBackground describe the watermark
        // drawn on the saved copy.
        JSONObject options = new JSONObject().put("isSave", true).put("text", "OBREVO")
                .put("textBackground", "#FF000000");
        List<PluginResult> answers = call("open", urls, 1, options);
        assertEquals(PluginResult.Status.OK.ordinal(), answers.get(0).getStatus());
        // Plain open answers once, without keeping the callback open.
        assertFalse(answers.get(0).getKeepCallback());

        ActivityController<ImagePagerActivity> browser = browser();
        Fragment page = page(browser.get(), 1);
        assertTrue(page instanceof ImageFragment && !(page instanceof ToolbarImageFragment));
        // The empty URL is left out: three pages, the second shown.
        assertEquals("2/3", ((TextView) page.getView().findViewById(R.id.tv_title)).getText().toString());
        awaitBitmap(page);

        longPress(page.getView().findViewById(R.id.image));
        pick("保存图片");
        // Saved pictures are expected in a folder under external storage named after the app's
        // label.
        File album = new File(Environment.getExternalStorageDirectory(), "mysoft/com.obrevo.shop/" + app.getString(R.string.app_name));
        // Waits for exactly one file, so a second save or a stray file would fail the test.
        await(() -> album.list() != null && album.list().length == 1);
        await(() -> "已保存到系统相册".equals(ShadowToast.getTextOfLatestToast()));
        byte[] jpeg = Files.readAllBytes(album.listFiles()[0].toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The picture, with the black watermark box in its bottom right corner.
        int corner = saved.getPixel(saved.getWidth() - saved.getWidth() / 40 - 3, saved.getHeight() - saved.getWidth() / 40 - 3);
        assertTrue(Integer.toHexString(corner), Color.red(corner) < 60 && Color.blue(corner) < 60);
        int picture = saved.getPixel(5, 5);
        assertTrue(Integer.toHexString(picture), Color.blue(picture) > 180 && Color.red(picture) < 80);

        // Plain open tells nothing more, not even the close.
        close(browser);
        // The list still holds only the open answer, so closing sent nothing to this callback.
        assertEquals(1, answers.size());
    }

    @Test
    public void openWithCallbackReportsOpenLoadedFailedAndClose() throws Exception {
        // The middle URL gets a 404 from the server, which drives the failure event.
        JSONArray urls = new JSONArray().put(base + "a.png").put(base + "missing.png").put(base + "c.png");
        List<PluginResult> answers = call("openWithCallback", urls, 0, null);
        JSONObject opened = json(answers.get(0));
        assertEquals(1, opened.getInt("code"));
        // Keeping the callback lets the later load, fail and close events reach the same listener.
        assertTrue(answers.get(0).getKeepCallback());

        ActivityController<ImagePagerActivity> browser = browser();
        // The first page and its neighbour load: one image, one failure.
        JSONObject loaded = awaitEvent(answers, 2).getJSONObject("data");
        assertEquals(base + "a.png", loaded.getString("url"));
        // The loaded image is stored under external storage in an images folder, under the file
        // name taken from its URL.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "mysoft/com.obrevo.shop/images/a.png").getPath(),
                loaded.getString("path"));
        JSONObject failed = awaitEvent(answers, 3).getJSONObject("data");
        assertEquals(-1, failed.getInt("code"));
        // A 404 reaches the web app as code -1 with this message, not as the HTTP status.
        assertEquals("error://Input/Output error", failed.getString("message"));

        close(browser);
        assertClosed(answers);
    }

    @Test
    public void anEmptyListIsAnError() throws Exception {
        // A list holding only a blank URL counts as empty, because blank URLs are left out.
        List<PluginResult> plain = call("open", new JSONArray().put(""), 0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), plain.get(0).getStatus());
        assertEquals("no image data", new JSONObject(plain.get(0).getMessage()).getString("message"));
        // With events, the error arrives as event code 3 with plain string data and ends the
        // callback.
        List<PluginResult> withEvents = call("openWithCallback", new JSONArray(), 0);
        JSONObject error = json(withEvents.get(0));
        assertEquals(3, error.getInt("code"));
        assertEquals("no image data", error.getString("data"));
        assertFalse(withEvents.get(0).getKeepCallback());
        // Neither failed call started a browser.
        assertEquals(null, shadowOf(host).getNextStartedActivityForResult());
    }

    /**
     * MediaStore as on a device for this app (targetSdk 28, legacy storage): the gallery's item 7 is
     * a picture file, others have no file; inserts, which name their file in _data, are kept.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the test can set the path before the provider is asked; it is set before the
         * album picks and read for item 7.
         */
        static String picture;
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Item 9 returns a cursor without the _data column, item 7 returns the picture path,
            // and any other item returns a row with an empty path.
            if (uri.getLastPathSegment().equals("9")) {
                return new MatrixCursor(new String[]{android.provider.OpenableColumns.DISPLAY_NAME}); // an item with no file column
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{uri.getLastPathSegment().equals("7") ? picture : ""});
            return cursor;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Each insert is recorded, and the returned URI ends in the running count: the first
            // insert gives ".../1", the second ".../2".
            inserted.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void mixOpenToolbarPagesDescribeSaveAndChangeThePicture() throws Exception {
        // Grants both permissions up front so the camera and album choices do not stop at a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("imgUrl", base + "a.png").put("description", "门店照片"))
                .put(new JSONObject().put("imgUrl", base + "b.png"))
                .put(new JSONObject().put("imgUrl", base + "c.png"));
        // A shown tool bar makes the pages ToolbarImageFragment, which carry the change and save
        // controls used below.
        JSONObject options = new JSONObject().put("toolBar", new JSONObject().put("isShow", true));
        List<PluginResult> answers = call("mixOpen", items, 0, options);
        assertEquals(1, json(answers.get(0)).getInt("code"));
        ActivityController<ImagePagerActivity> browser = browser();

        // A described page shows its text instead of the change button; save is on the title bar.
        Fragment described = page(browser.get(), 0);
        assertTrue(described instanceof ToolbarImageFragment);
        TextView description = described.getView().findViewById(R.id.tv_description);
        assertEquals("门店照片", description.getText().toString());
        assertTrue(description.isShown());
        assertFalse(described.getView().findViewById(R.id.tv_change_pic).isShown());
        awaitBitmap(described);
        tap(described.getView().findViewById(R.id.tv_save));
        // Code 5 is the answer to the tap on save.
        awaitEvent(answers, 5);

        // Change the second picture with the camera: the camera app writes the file it is given.
        Fragment page = page(browser.get(), 1);
        awaitBitmap(page);
        tap(page.getView().findViewById(R.id.tv_change_pic));
        pick("拍照");
        Intent camera = shadowOf(browser.get()).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture URI's path starts with "/external/"; stripping it maps the URI to a file
        // under external storage, so "/external/x/y.jpg" becomes "<external>/x/y.jpg".
        File shot = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(png(Color.RED));
        }
        // The result carries no data intent; the plugin must read the picture from the output it
        // gave the camera.
        shadowOf(browser.get()).receiveResult(camera, Activity.RESULT_OK, null);
        JSONObject exchange = awaitEvent(answers, 6).getJSONObject("data");
        assertEquals(base + "b.png", exchange.getString("imagePath"));
        assertEquals(shot.getPath(), exchange.getString("exchangePath"));
        // Code 6 names the old URL and the new file; changeMode is 1 after the camera and 2 after
        // the album.
        assertEquals(1, exchange.getInt("changeMode"));
        Drawable shown = ((ImageView) page.getView().findViewById(R.id.image)).getDrawable();
        // A red pixel shows the page now displays the written photo instead of the served blue
        // one.
        assertEquals(Color.RED, ((BitmapDrawable) shown).getBitmap().getPixel(3, 3));

        // From the album: a picked item without a file is an error with the page's own code.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.picture = shot.getPath();
        tap(page.getView().findViewById(R.id.tv_change_pic));
        pick("相册选取");
        Intent album = shadowOf(browser.get()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        shadowOf(browser.get()).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        JSONObject error = awaitEvent(answers, 3).getJSONObject("data");
        assertEquals(-10103, error.getInt("code"));
        assertEquals("更换图片失败", error.getString("message"));
        // Cleared so the next wait sees only the failure caused by item 9.
        answers.clear();
        tap(page.getView().findViewById(R.id.tv_change_pic));
        pick("相册选取");
        shadowOf(browser.get()).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        // An item with no file column fails with the same code as one with an empty path.
        assertEquals(-10103, awaitEvent(answers, 3).getJSONObject("data").getInt("code"));
        tap(page.getView().findViewById(R.id.tv_change_pic));
        pick("相册选取");
        answers.clear();
        shadowOf(browser.get()).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        exchange = awaitEvent(answers, 6).getJSONObject("data");
        // The old picture is now the camera photo, reported as a file URI rather than the first
        // served URL.
        assertEquals("file://" + shot.getPath(), exchange.getString("imagePath"));
        assertEquals(2, exchange.getInt("changeMode"));
        close(browser);
    }

    private void setNetwork(int type) {
        // A negative type stands for no network at all: the active network info becomes null.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // The connectivity broadcast lets registered receivers react, and idling delivers it
        // before the caller asserts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** mixOpen of a served video (3 s long to the player) and an image; answers holds its events. */
    private ActivityController<ImagePagerActivity> openVideo(String video) throws Exception {
        // Robolectric's player is told the clip lasts 3000 ms and prepares after 50 ms, which sets
        // the times the page displays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video)), new ShadowMediaPlayer.MediaInfo(3000, 50));
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("imgUrl", base + "thumb.png").put("videoPath", video))
                .put(new JSONObject().put("imgUrl", base + "a.png"));
        // Assigns the field, so the video tests read their events from the browser's own callback
        // list.
        answers = call("mixOpen", items, 0, null);
        return browser();
    }

    @Test
    public void mixOpenPlaysTheVideoAndFollowsTheNetwork() throws Exception {
        ActivityController<ImagePagerActivity> browser = openVideo(base + "clip.mp4");
        Fragment page = page(browser.get(), 0);
        assertTrue(page instanceof VideoFragment);
        View view = page.getView();
        TextView total = view.findViewById(R.id.text_total);
        TextView progress = view.findViewById(R.id.text_progress);
        // 3000 ms is shown as 00:03.
        await(() -> "00:03".equals(total.getText().toString()));

        tap(view.findViewById(R.id.image_play_big));
        assertFalse(view.findViewById(R.id.videoThumb).isShown());
        await(() -> "00:01".equals(progress.getText().toString()));
        tap(view.findViewById(R.id.image_play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of idling the position is still 00:01, so the second play-button tap
        // paused playback.
        assertEquals("00:01", progress.getText().toString());

        // Seek to the middle, play on to the end: the page is back at its start state.
        SeekBar seekBar = view.findViewById(R.id.seekbar);
        seekBar.setProgress(500);
        // setProgress alone only moves the bar; the release listener is called by hand, as a
        // finger lifting would, so the player seeks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        tap(view.findViewById(R.id.image_play));
        await(() -> "00:02".equals(progress.getText().toString()));
        await(() -> view.findViewById(R.id.videoThumb).isShown());
        assertTrue(view.findViewById(R.id.image_play_big).isShown());
        // When playback ends, the thumbnail and big play button return and the progress text goes
        // back to 00:00.
        assertEquals("00:00", progress.getText().toString());

        // The network goes while playing: playback breaks with a message; Wi-Fi opens it again.
        tap(view.findViewById(R.id.image_play_big));
        await(() -> "00:01".equals(progress.getText().toString()));
        // Losing the network while playing hides the video view and shows the error text.
        setNetwork(-1);
        TextView error = view.findViewById(R.id.text_error);
        assertEquals("网络未连接, 请检查网络设置", error.getText().toString());
        assertTrue(error.isShown());
        assertFalse(view.findViewById(R.id.videoview).isShown());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertFalse(error.isShown());
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // On a mobile network a cost warning is shown and playback waits behind the big play
        // button.
        assertEquals("您正在使用非wifi网络，播放将产生流量费用", error.getText().toString());
        assertTrue(view.findViewById(R.id.image_play_big).isShown());
        // A page left after the break is not opened again when Wi-Fi comes back.
        ((android.support.v4.view.ViewPager) browser.get().findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A duration of 0 shows the player was not prepared again.
        assertEquals(0, ((VideoView) view.findViewById(R.id.videoview)).getDuration());
        close(browser);
    }

    @Test
    public void videoSaveCompleteLetsTheDownloadedVideoBeSaved() throws Exception {
        String video = base + "clip.mp4";
        ActivityController<ImagePagerActivity> browser = openVideo(video);
        View view = page(browser.get(), 0).getView();

        Gallery.inserted.clear();
        // The store starts empty for this test, so the single insert below is the video's.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // A remote video is first asked for: JS downloads it.
        tap(view.findViewById(R.id.tv_save));
        // Event 7 carries the remote URL as plain string data, and the page shows a loading
        // indicator while it waits.
        assertEquals(video, awaitEvent(answers, 7).getString("data"));
        assertTrue(view.findViewById(R.id.head_loading).isShown());

        File download = new File(app.getFilesDir(), "clip.mp4");
        Files.write(download.toPath(), new byte[]{0, 0, 0, 24});
        // The web app reports where it saved the download; that call gets its own single answer.
        List<PluginResult> done = call("videoSaveComplete",
                new JSONObject().put("videoPath", video).put("downloadPath", download.getPath()));
        assertEquals(PluginResult.Status.OK.ordinal(), done.get(0).getStatus());
        Intent again = shadowOf(host).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), again.getComponent().getClassName());
        // The plugin restarts the browser through the host; delivering that intent to the running
        // activity as a new intent updates the open page.
        browser.newIntent(again);
        assertFalse(view.findViewById(R.id.head_loading).isShown());
        assertTrue(view.findViewById(R.id.tv_save).isShown());

        tap(view.findViewById(R.id.tv_save));
        awaitEvent(answers, 5);
        assertEquals("已保存到系统相册", ShadowToast.getTextOfLatestToast());
        // The save records the downloaded file's path in the media store's _data column.
        assertEquals(download.getPath(), Gallery.inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));

        // The close still reaches the browser's own call.
        close(browser);
        assertClosed(answers);
        // The close went to the browser's callback, so the videoSaveComplete call still has only
        // its own answer.
        assertEquals(1, done.size());
    }
}
