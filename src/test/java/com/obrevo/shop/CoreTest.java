/*
 * Drives the hybrid app's native core under Robolectric. Most tests build a DaemonActivity host
 * through the daemon helper, which waits for the web view's first load and reports the page as
 * loaded. They then call Cordova plugin actions through Bridge.call and check the PluginResult
 * answers collected in the returned list, along with effects on views, AppPrefs and files. Answers
 * and side effects arrive asynchronously, so tests poll with await or drain the main looper before
 * asserting. Tests that serve their own content keep the server in the server field so tearDown
 * stops it.
 */
package com.obrevo.shop;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.LauncherActivity;
import com.zalrevio.core.activity.SplashActivity;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.plugin.guide.GuideActivity;

import org.apache.cordova.CordovaWebView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static com.obrevo.shop.TestSupport.await;
import static com.obrevo.shop.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hybrid core: the standalone shell, MicCore, the guide, the hot update and image loading. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreTest {
    private Application app;
    /**
     * Set only by the tests that serve their own content and null otherwise, which is why tearDown
     * checks it before stopping.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Starts the servers shared through TestSupport for every test in this class.
        TestSupport.startServers();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server at once without waiting for open exchanges, so a
            // handler still writing cannot hold up the next test.
            server.stop(0);
        }
    }

    @Test
    public void shellUnpacksTheBundleShowsTheSplashAndReloadsFromTheErrorView() throws Exception {
        // setup() runs the launcher through create, start and resume; the launcher is expected to
        // start DaemonActivity and finish itself.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Idling the main looper runs the work the launcher posted, so the started intent can be
        // read below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent daemonIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DaemonActivity.class.getName(), daemonIntent.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // The daemon is built from the launcher's own intent, so any extras it carried reach the
        // daemon.
        DaemonActivity daemon = Robolectric.buildActivity(DaemonActivity.class, daemonIntent).setup().get();
        WebView web = TestSupport.webView(daemon);
        File index = new File(app.getFilesDir(), "www/index.html");
        // Unpacking the bundled web content into files/www happens off the main thread, so this
        // polls until the index file exists and the web view has been told to load something.
        await(() -> index.exists() && shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("file://" + index.getPath(), shadowOf(web).getLastLoadedUrl());
        ShadowActivity.IntentForResult splash = shadowOf(daemon).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), splash.intent.getComponent().getClassName());
        assertEquals(SplashActivity.REQUEST_CODE, splash.requestCode);
        // With a default of true, the check fails if the extra is missing, not only if it is true;
        // the first splash must say it is not a reload.
        assertFalse(splash.intent.getBooleanExtra("isReload", true));

        View errorView = daemon.findViewById(com.zalrevio.core.R.id.view_load_error);
        assertEquals(View.GONE, errorView.getVisibility());
        // An onReceivedError message with errorCode -2 mimics a failed page load, and that is what
        // reveals the error view.
        daemon.onMessage("onReceivedError", new JSONObject().put("errorCode", -2)
                .put("description", "net::ERR_NAME_NOT_RESOLVED").put("url", "file://" + index.getPath()));
        assertEquals(View.VISIBLE, errorView.getVisibility());

        // Reload hides the error view and starts the splash for a result again, this time with
        // isReload true; the default of false below makes a missing extra fail.
        tap(daemon.findViewById(com.zalrevio.core.R.id.btn_reload));
        assertEquals(View.GONE, errorView.getVisibility());
        ShadowActivity.IntentForResult again = shadowOf(daemon).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), again.intent.getComponent().getClassName());
        assertEquals(SplashActivity.REQUEST_CODE, again.requestCode);
        assertTrue(again.intent.getBooleanExtra("isReload", false));
        // A splash started for a reload shows its loading indicator.
        SplashActivity reloading = Robolectric.buildActivity(SplashActivity.class, again.intent).setup().get();
        assertEquals(View.VISIBLE, reloading.findViewById(com.zalrevio.core.R.id.core_splash_loading).getVisibility());
        // Ends the reload by reporting the page as loaded to the daemon.
        TestSupport.pageLoaded(daemon);
    }

    @Test
    public void micCoreConnectRelaysCoreEventsUntilClosed() throws Exception {
        DaemonActivity host = daemon();
        // connect answers once with OK and keeps the callback, which lets later core events be
        // sent through the same list.
        List<PluginResult> connect = Bridge.call(host, "MicCore", "connect", "[]");
        assertEquals(1, connect.size());
        assertEquals(PluginResult.Status.OK.ordinal(), connect.get(0).getStatus());
        assertEquals("\"connect success!\"", connect.get(0).getMessage());
        assertTrue(connect.get(0).getKeepCallback());

        // An event posted with code 110 and a JSON payload is relayed as the two-element array
        // [code, payload]; delivery waits on the main looper, hence the idle.
        CoreEvent.post(110, new JSONObject().put("page", "orders"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, connect.size());
        JSONArray relayed = new JSONArray(connect.get(1).getMessage());
        assertEquals(110, relayed.getInt(0));
        assertEquals("orders", relayed.getJSONObject(1).getString("page"));
        assertTrue(connect.get(1).getKeepCallback());

        // After close no more events are relayed, so the connect list stays at two answers even
        // though another event is posted.
        List<PluginResult> close = Bridge.call(host, "MicCore", "close", "[]");
        assertEquals("\"close connection!\"", close.get(0).getMessage());
        CoreEvent.post(110, "after close");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, connect.size());

        // An action MicCore does not handle answers INVALID_ACTION instead of throwing.
        List<PluginResult> unknown = Bridge.call(host, "MicCore", "noSuchAction", "[]");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), unknown.get(0).getStatus());
    }

    @Test
    public void micCoreSettingsActionsStoreAndAnswer() throws Exception {
        DaemonActivity host = daemon();
        AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
        // The host's appView field gives access to the underlying view, which carries the
        // keep-screen-on flag and the web settings.
        CordovaWebView appView = ReflectionHelpers.getField(host, "appView");

        // Each settings action must answer exactly one OK result, checked by assertOk, and apply
        // its value right away.
        assertOk(Bridge.call(host, "MicCore", "keepScreenOn", "[true]"));
        assertTrue(appView.getView().getKeepScreenOn());
        assertOk(Bridge.call(host, "MicCore", "keepScreenOn", "[false]"));
        assertFalse(appView.getView().getKeepScreenOn());

        // The pairing asserted here is that a first argument of true leaves isOpenSentry false and
        // false sets it true, while info_switch_on from the second argument sets isSentryInfo.
        assertOk(Bridge.call(host, "MicCore", "sentryLogSwitch", "[true,{\"info_switch_on\":true}]"));
        assertFalse(prefs.isOpenSentry());
        assertTrue(prefs.isSentryInfo());
        // The switches object is optional.
        assertOk(Bridge.call(host, "MicCore", "sentryLogSwitch", "[false]"));
        assertTrue(prefs.isOpenSentry());

        assertOk(Bridge.call(host, "MicCore", "saveBusiness", "[\"biz-42\"]"));
        assertEquals("biz-42", prefs.getBusinessID());

        assertOk(Bridge.call(host, "MicCore", "stopSplashMonitor", "[true]"));
        assertFalse(prefs.isOpenSplash());

        // In this state closeSplashScreen answers an ERROR whose JSON carries code -1 and a
        // message naming NOT_CHECK_SPLASH_SCREEN.
        List<PluginResult> closeSplash = Bridge.call(host, "MicCore", "closeSplashScreen", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), closeSplash.get(0).getStatus());
        JSONObject error = new JSONObject(closeSplash.get(0).getMessage());
        assertEquals(-1, error.getInt("code"));
        assertEquals("NOT_CHECK_SPLASH_SCREEN is FALSE", error.getString("message"));

        // setTextZoom both stores the percentage in the prefs and applies it to the live web view
        // settings.
        assertOk(Bridge.call(host, "MicCore", "setTextZoom", "[150]"));
        assertEquals(150, prefs.getWebTextZoom());
        assertEquals(150, ((WebView) appView.getView()).getSettings().getTextZoom());

        // exitSdk sends no answer at all; it finishes the host only once the main looper runs,
        // hence the idle before the checks.
        List<PluginResult> exit = Bridge.call(host, "MicCore", "exitSdk", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exit.isEmpty());
        assertTrue(host.isFinishing());
    }

    @Test
    public void micCorePathsConfigAndAppWebRemapping() throws Exception {
        DaemonActivity host = daemon();
        AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
        String www = new File(app.getFilesDir(), "www").getAbsolutePath();

        // An empty identifier makes getWebPath answer the www directory itself, while a non-empty
        // one is appended as a subdirectory, e.g. www/your_mysoft_app_id.
        prefs.setIdentifier("");
        // The answer is a JSON string, so escaped slashes are turned back before comparing it with
        // the quoted path.
        assertEquals("\"" + www + "\"", Bridge.call(host, "MicCore", "getWebPath", "[]").get(0).getMessage().replace("\\/", "/"));
        prefs.setIdentifier("your_mysoft_app_id");
        assertEquals("\"" + www + "/your_mysoft_app_id\"",
                Bridge.call(host, "MicCore", "getWebPath", "[]").get(0).getMessage().replace("\\/", "/"));

        // getSdkConfig answers a JSON object with at least isSdk and sdkVersionCode.
        JSONObject config = new JSONObject(Bridge.call(host, "MicCore", "getSdkConfig", "[]").get(0).getMessage());
        assertTrue(config.getBoolean("isSdk"));
        assertEquals("1.0.0", config.getString("sdkVersionCode"));

        CordovaWebView appView = ReflectionHelpers.getField(host, "appView");
        Uri remapped = appView.getResourceApi().remapUri(Uri.parse("http://localhost/app_web" + www + "/index.html"));
        assertEquals("file://" + www + "/index.html", remapped.toString());
        Uri other = Uri.parse("http://localhost/other/index.html");
        assertEquals(other, appView.getResourceApi().remapUri(other));
    }

    @Test
    public void guideShowsItsPagesAndAnswersWhenClosed() throws Exception {
        DaemonActivity host = daemon();
        // Consumes the splash started when the daemon loaded, so the next started-for-result
        // activity read below is the guide.
        shadowOf(host).getNextStartedActivityForResult(); // the splash
        // show answers at once with code 1 and data open, keeping the callback for the close
        // answer sent when the guide returns.
        List<PluginResult> show = Bridge.call(host, "GuidePagerPlugin", "show", "[]");
        assertEquals(1, show.size());
        JSONObject opened = new JSONObject(show.get(0).getMessage());
        assertEquals(1, opened.getInt("code"));
        assertEquals("open", opened.getString("data"));
        assertTrue(show.get(0).getKeepCallback());

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(GuideActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request code 10100 is what ties the guide's result back to the plugin.
        assertEquals(10100, started.requestCode);

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, started.intent).setup().get();
        // The pager and the button shown on its last page are read from the guide's private
        // fields.
        ViewPager pager = ReflectionHelpers.getField(guide, "mViewPager");
        ImageView taste = ReflectionHelpers.getField(guide, "mTaste");
        assertEquals(3, pager.getAdapter().getCount());
        // Jumping to the last of the three pages without animation reveals mTaste; tapping it
        // finishes the guide with RESULT_OK.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, taste.getVisibility());
        tap(taste);
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());

        // Delivering the guide's result to the host makes the plugin send its second and last
        // answer, code 2 with data close, which releases the callback.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(2, show.size());
        JSONObject closed = new JSONObject(show.get(1).getMessage());
        assertEquals(2, closed.getInt("code"));
        assertEquals("close", closed.getString("data"));
        assertFalse(show.get(1).getKeepCallback());

        // updateValue stores the number, and showValue reports it as currentValue next to the
        // app's guide_version_code string resource.
        assertOk(Bridge.call(host, "GuidePagerPlugin", "updateValue", "[3]"));
        JSONObject value = new JSONObject(Bridge.call(host, "GuidePagerPlugin", "showValue", "[]").get(0).getMessage());
        assertEquals(3, value.getInt("currentValue"));
        assertEquals(app.getString(R.string.guide_version_code), value.getString("configJsonValue"));
    }

    @Test
    public void hotUpdateDownloadsAndUnpacksTheWebContent() throws Exception {
        String html = "<html><head><title>v2</title></head><body>v2</body></html>";
        // zip takes alternating entry names and texts, so the archive holds index.html and
        // variables.json.
        byte[] zip = zip("index.html", html, "variables.json", "{\"apiHost\":\"https://api.example\",\"channel\":\"beta\"}");
        // Served over https with the stand-in's certificate, whose www.service.example is this machine.
        KeyStore keys = KeyStore.getInstance("JKS");
        // The keystore path comes from a system property set for the run; its key pair serves TLS
        // for the HTTPS server.
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate; the null trust
        // managers and random source take the defaults.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URLs are built.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Kept in the field so tearDown stops it.
        server = https;
        // Serves the archive with its exact length as the response length.
        server.createContext("/web.zip", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        });
        server.start();

        DaemonActivity host = daemon();
        // An empty identifier makes the web path the www directory itself, where the unpacked
        // files are checked below.
        PrefsHelper.getPrefs(AppPrefs.class).setIdentifier("");
        // Plain http is refused: anyone on the way could swap the content.
        List<PluginResult> plain = Bridge.call(host, "HotUpdatePlugin", "downloadWebContent",
                "[\"http://www.service.example:" + server.getAddress().getPort() + "/web.zip\"]");
        // The http URL is refused with the same invalid-url message checked for the ftp case at
        // the end.
        assertEquals("不合法的url地址", new JSONObject(plain.get(0).getMessage()).getString("message"));
        String url = "https://www.service.example:" + server.getAddress().getPort() + "/web.zip";
        List<PluginResult> answers = Bridge.call(host, "HotUpdatePlugin", "downloadWebContent", "[\"" + url + "\"]");
        // The download runs in the background; the wait ends once the latest answer no longer
        // keeps the callback, which marks it as the final one.
        await(() -> !answers.isEmpty() && !answers.get(answers.size() - 1).getKeepCallback());

        PluginResult last = answers.get(answers.size() - 1);
        assertEquals(last.getMessage(), PluginResult.Status.OK.ordinal(), last.getStatus());
        JSONObject done = new JSONObject(last.getMessage());
        // The final answer is code 2. The one before it is the last progress answer, code 1, with
        // the fraction formatted to two places, so a finished download reads as 1.00 in the
        // default locale's format, which is why String.format builds the expected text.
        assertEquals(2, done.getInt("code"));
        assertEquals("热更新完成", done.getString("data"));
        assertTrue(answers.size() >= 2);
        JSONObject progress = new JSONObject(answers.get(answers.size() - 2).getMessage());
        assertEquals(1, progress.getInt("code"));
        assertEquals(String.format("%.2f", 1f), progress.getString("data"));

        // The archive is unpacked into files/www, so index.html there now holds the v2 page.
        File www = new File(app.getFilesDir(), "www");
        assertTrue(new File(www, "variables.json").exists());
        String index = new String(Files.readAllBytes(new File(www, "index.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(index, index.contains("v2"));
        // The app's own variables.json (its assets) is injected into the new page as meta tags.
        assertTrue(index, index.contains("apiBase") && index.contains("https://api.service.example:8098"));

        // Nothing is served on port 1 here, so the connection fails and the plugin answers an
        // ERROR with a non-empty message.
        List<PluginResult> refused = Bridge.call(host, "HotUpdatePlugin", "downloadWebContent", "[\"https://127.0.0.1:1/none.zip\"]");
        await(() -> !refused.isEmpty());
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.get(0).getStatus());
        assertFalse(new JSONObject(refused.get(0).getMessage()).getString("message").isEmpty());

        // A scheme other than https is refused with code -1 in the first answer, read without
        // waiting.
        List<PluginResult> invalid = Bridge.call(host, "HotUpdatePlugin", "downloadWebContent", "[\"ftp://127.0.0.1/x.zip\"]");
        JSONObject invalidError = new JSONObject(invalid.get(0).getMessage());
        assertEquals(-1, invalidError.getInt("code"));
        assertEquals("不合法的url地址", invalidError.getString("message"));
    }

    @Test
    public void aPluginsLoadingDialogShownAgainReplacesTheFirst() {
        DaemonActivity host = daemon();
        CordovaWebView appView = ReflectionHelpers.getField(host, "appView");
        BaseCordovaPlugin plugin = (BaseCordovaPlugin) appView.getPluginManager().getPlugin("HotUpdatePlugin");
        // After two shows and a single hide, every dialog Robolectric recorded as shown must be
        // closed, so the first one cannot be left open behind the second.
        plugin.showLoadDialog("一");
        plugin.showLoadDialog("二");
        plugin.hideLoadDialog();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void glideLoadsUrlsThroughTheManifestsOkHttpModule() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x3 PNG lets the width check prove that the bitmap was decoded from the served bytes.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Copy-on-write because the server's handler thread adds to the list while the test thread
        // reads it.
        List<String> agents = new CopyOnWriteArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", exchange -> {
            // The User-Agent header shows which HTTP client made the request.
            agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();

        Bitmap[] loaded = new Bitmap[1];
        // Glide is given a plain http URL; the assertion below expects the request to come from
        // the OkHttp client, whose User-Agent starts with okhttp/.
        Glide.with(app).load("http://127.0.0.1:" + server.getAddress().getPort() + "/a.png").asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                        loaded[0] = resource;
                    }
                });
        // The one-element array lets the anonymous target hand the bitmap back, and await polls
        // until it is set.
        await(() -> loaded[0] != null);
        assertEquals(4, loaded[0].getWidth());
        assertTrue(agents.toString(), agents.get(0).startsWith("okhttp/"));
    }

    /**
     * Builds a fresh DaemonActivity, waits for its web view's first load request and reports the
     * page as loaded, so its plugins can take Bridge calls.
     */
    private DaemonActivity daemon() {
        DaemonActivity host = Robolectric.buildActivity(DaemonActivity.class).setup().get();
        WebView web = TestSupport.webView(host);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        TestSupport.pageLoaded(host);
        return host;
    }

    /**
     * Passes only for exactly one answer with status OK; on failure the answer's message is shown.
     */
    private static void assertOk(List<PluginResult> answers) {
        assertEquals(1, answers.size());
        assertEquals(answers.get(0).getMessage(), PluginResult.Status.OK.ordinal(), answers.get(0).getStatus());
    }

    /**
     * Builds an in-memory zip from alternating name and text arguments, each text stored as UTF-8;
     * an odd count throws ArrayIndexOutOfBoundsException at the last name.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
