package com.obrevo.shop;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obrevo.shop.activity.SplashActivity;
import com.obrevo.shop.activity.WebViewActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrevio.library_webview.activity.ALiPayActivity;
import com.zalrevio.library_webview.activity.WebActivity;
import com.zalrevio.library_webview.utils.ShareDialog;
import com.zalrevio.library_webview.view.ProgressView;
import com.zalrevio.library_webview.view.XWebView;
import com.zalrevio.mysoftlib.MysoftActivity;
import com.zalrevio.plugin.weixin.ShareHandler;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.json.JSONTokener;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.obrevo.shop.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The WebViewPlugin as the web app calls it (in-app browser, its page bridge, share sheet, Alipay
 * order URL), and the shop's own page screen. A WebView under Robolectric loads nothing, so the
 * tests fetch what it was asked to load from their own server and report it to its clients as
 * the WebView does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewPluginTest {
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    private static final String ALIPAY = "alipays://platformapi/startapp?appId=20000125&orderSuffix=h5_route_token";

    private Application app;
    private MysoftActivity host;
    private HttpServer server;
    private String base;
    private List<PluginResult> answers;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServers();
        ShareHandler.SHARES.clear();
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page.html", ex -> send(ex, "text/html", page("First page")));
        server.createContext("/second.html", ex -> send(ex, "text/html", page("Second page")));
        server.createContext("/logo.png", ex -> send(ex, "image/png", IMAGE));
        // The merchant's pay server answers with a redirect into the Alipay app.
        server.createContext("/pay", ex -> {
            ex.getResponseHeaders().add("Location", ALIPAY);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = TestSupport.openHost();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] page(String title) {
        return ("<html><head><title>" + title + "</title></head><body><img src=\"logo.png\"></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Calls the plugin; its answers, later ones too, land in answers. */
    private List<PluginResult> call(String action, String args) throws Exception {
        answers = Bridge.call(host, "WebViewPlugin", action, args);
        return answers;
    }

    /** JS opens a page: the plugin starts WebActivity, which tells JS it is open. */
    private WebActivity open(String config) throws Exception {
        call("open", "[" + config + "]");
        WebActivity web = started(WebActivity.class);
        assertAnswer(0, 1, "open");
        return web;
    }

    private <T extends Activity> T started(Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The kept answer at that index: {"code":code,"data":data}. */
    private void assertAnswer(int index, int code, String data) throws Exception {
        await(() -> answers.size() > index);
        PluginResult answer = answers.get(index);
        assertEquals(answer.getMessage(), PluginResult.Status.OK.ordinal(), answer.getStatus());
        assertTrue(answer.getKeepCallback());
        JSONObject message = new JSONObject(answer.getMessage());
        assertEquals(code, message.getInt("code"));
        assertEquals(data, message.getString("data"));
    }

    private static String errorMessage(List<PluginResult> answers) throws Exception {
        PluginResult answer = answers.get(0);
        assertEquals(answer.getMessage(), PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        return new JSONObject(answer.getMessage()).getString("message");
    }

    private static HttpURLConnection get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.getResponseCode();
        return connection;
    }

    /**
     * Loads the url the view was last asked for as a WebView does: fetches it, then reports the
     * start, progress, the page's title and the finish to the view's clients, or the error.
     */
    private static void load(WebView view) {
        ShadowWebView shadow = shadowOf(view);
        String url = shadow.getLastLoadedUrl();
        WebViewClient client = shadow.getWebViewClient();
        WebChromeClient chrome = shadow.getWebChromeClient();
        client.onPageStarted(view, url, null);
        chrome.onProgressChanged(view, 10);
        try (InputStream in = get(url).getInputStream()) {
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                html.write(buffer, 0, n);
            }
            Matcher title = Pattern.compile("<title>(.*)</title>").matcher(html.toString("UTF-8"));
            if (title.find()) {
                chrome.onReceivedTitle(view, title.group(1));
            }
        } catch (IOException e) {
            client.onReceivedError(view, request(url, false), failure(e.toString()));
        }
        chrome.onProgressChanged(view, 100);
        client.onPageFinished(view, url);
    }

    private static WebResourceRequest request(String url, boolean redirect) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return redirect;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static WebResourceError failure(String description) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        };
    }

    @Test
    public void openShowsThePageWithItsNavBarProgressAndRefreshThenCloses() throws Exception {
        String first = base + "/page.html";
        String second = base + "/second.html";
        WebActivity web = open("{\"url\":\"" + first + "\",\"navBar\":{\"barColor\":\"#3366FF\",\"barTitleColor\":\"#FFFFFF\"},"
                + "\"isShowRefresh\":true,\"refresh\":{\"title\":\"换一页\",\"url\":\"" + second + "\",\"target\":1},"
                + "\"progressColor\":\"#FF0000\"}");
        XWebView view = web.findViewById(R.id.web_view);
        assertEquals(first, shadowOf(view).getLastLoadedUrl());
        assertEquals("http://wxpay.wxutil.com", shadowOf(view).getLastAdditionalHttpHeaders().get("Referer"));
        View navBar = web.findViewById(R.id.nav_bar);
        assertEquals(View.VISIBLE, navBar.getVisibility());
        assertEquals(Color.parseColor("#3366FF"), ((ColorDrawable) navBar.getBackground()).getColor());
        TextView refresh = web.findViewById(R.id.refresh_text);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals("换一页", refresh.getText().toString());
        assertEquals(View.GONE, web.findViewById(R.id.refresh_icon).getVisibility());

        // The progress line shows in the page's colour while it loads, and goes at 100.
        ProgressView progress = web.findViewById(R.id.progress_view);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // It fills the view's height up to 40% of its width.
        Bitmap drawn = Bitmap.createBitmap(progress.getWidth(), progress.getHeight(), Bitmap.Config.ARGB_8888);
        progress.draw(new Canvas(drawn));
        int end = progress.getWidth() * 40 / 100;
        assertEquals(Color.RED, drawn.getPixel(end - 2, 0));
        assertEquals(Color.RED, drawn.getPixel(end - 2, progress.getHeight() - 1));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(end + 2, progress.getHeight() - 1));
        load(view);
        assertEquals(View.GONE, progress.getVisibility());
        TextView title = web.findViewById(R.id.title);
        assertEquals("First page", title.getText().toString());

        // Refresh with target 1 loads its url here.
        refresh.performClick();
        assertAnswer(1, 3, "refresh");
        assertEquals(second, shadowOf(view).getLastLoadedUrl());
        load(view);
        assertEquals("Second page", title.getText().toString());

        web.findViewById(R.id.close).performClick();
        assertAnswer(2, 2, "close");
        assertTrue(web.isFinishing());
    }

    @Test
    public void aPageThatFailsToLoadShowsTheErrorPageUntilARefreshLoadsIt() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        WebActivity web = open("{\"url\":\"http://127.0.0.1:" + closed + "/gone.html\",\"showLoadFailView\":true}");
        assertEquals(View.GONE, web.findViewById(R.id.nav_bar).getVisibility());
        XWebView view = web.findViewById(R.id.web_view);
        load(view);
        View errorPage = web.findViewById(R.id.error_page);
        assertEquals(View.VISIBLE, errorPage.getVisibility());

        web.findViewById(R.id.error_refresh_page).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        assertAnswer(1, 3, "refresh");
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        assertEquals(View.GONE, errorPage.getVisibility());

        // A link that fails shows it again; going back to the page before shows that page.
        String good = shadowOf(view).getLastLoadedUrl();
        String gone = "http://127.0.0.1:" + closed + "/also-gone.html";
        shadowOf(view).pushEntryToHistory(good);
        shadowOf(view).pushEntryToHistory(gone);
        view.loadUrl(gone);
        load(view);
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        web.onBackPressed();
        shadowOf(view).getWebViewClient().onPageFinished(view, good);
        assertEquals(View.GONE, errorPage.getVisibility());
        assertFalse(web.isFinishing());
    }

    @Test
    public void thePageClosesItselfThroughItsBridgeAndItsResultGoesToTheBoundJsMethod() throws Exception {
        WebActivity web = open("{\"url\":\"" + base + "/page.html\",\"bindCallMethod\":\"onPayResult\"}");
        XWebView view = web.findViewById(R.id.web_view);
        XWebView.JSBridge bridge = (XWebView.JSBridge) shadowOf(view).getJavascriptInterface("webView");
        // window.webView.closeWebview('{"paid":true}') arrives on the WebView's JavaBridge thread.
        Thread javaBridge = new Thread(() -> bridge.closeWebview("{\"paid\":true}"), "JavaBridge");
        javaBridge.start();
        javaBridge.join();
        WebView cordova = (WebView) ((CordovaWebView) ReflectionHelpers.getField(host, "appView")).getView();
        await(() -> "javascript:onPayResult(\"{\\\"paid\\\":true}\")".equals(shadowOf(cordova).getLastLoadedUrl()));
        assertTrue(web.isFinishing());
    }

    @Test
    public void aLongPressOnAnImageSavesItToTheAlbum() throws Exception {
        WebActivity web = open("{\"url\":\"" + base + "/page.html\",\"addImageLongPress\":true}");
        XWebView view = web.findViewById(R.id.web_view);
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "/logo.png"));
        // The WebView's engine hands a long press to View's own long-click path.
        ReflectionHelpers.callInstanceMethod(View.class, view, "performLongClickInternal",
                ClassParameter.from(float.class, Float.NaN), ClassParameter.from(float.class, Float.NaN));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("保存图片到相册？", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The progress bar shows while the image downloads.
        ProgressBar busy = web.findViewById(R.id.progress_bar);
        await(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, busy.getVisibility());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        assertArrayEquals(IMAGE, Files.readAllBytes(saved[0].toPath()));
    }

    /**
     * The device's WebView package reads a chooser's result for FileChooserParams.parseResult;
     * Robolectric has none, so this one reads it as the platform's does: the chosen item, or
     * nothing when the chooser was left.
     */
    private static void installWebViewPackage() {
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                WebViewFactoryProvider.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("parseFileChooserResult")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    Intent data = (Intent) args[1];
                    return (int) args[0] == Activity.RESULT_OK && data != null && data.getData() != null
                            ? new Uri[]{data.getData()} : null;
                });
        Object provider = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("getStatics")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return statics;
                });
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }

    @Test
    public void theFileChooserHandsTheChosenFileToThePageAndAnswersACancel() throws Exception {
        installWebViewPackage();
        WebActivity web = open("{\"url\":\"" + base + "/page.html\"}");
        XWebView view = web.findViewById(R.id.web_view);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        List<Uri[]> given = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(view, given::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(10103, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri file = Uri.fromFile(new File(app.getFilesDir(), "photo.jpg"));
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, given.get(0));

        // Backing out of the chooser answers the page with nothing, so it can ask again.
        assertTrue(chrome.onShowFileChooser(view, given::add, null));
        chooser = shadowOf(web).getNextStartedActivityForResult();
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, given.size());
        assertNull(given.get(1));
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }

    /** Opens a page with a share config, taps its share button and returns the sheet's rows. */
    private List<View> shareSheet(String sortOrder) throws Exception {
        WebActivity web = open("{\"url\":\"" + base + "/page.html\",\"navBar\":{},\"share\":{\"title\":\"Shop\","
                + "\"webpageUrl\":\"" + base + "/second.html\",\"description\":\"A page\",\"sortOrder\":" + sortOrder + "}}");
        View button = web.findViewById(R.id.share);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ShareDialog && sheet.isShowing());
        RecyclerView list = sheet.findViewById(R.id.recycle_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void theShareSheetListsItsTargetsAndTheShareResultComesBackToJs() throws Exception {
        // QQ's share plugin is not in the app, so only copy link and WeChat show, in the order asked.
        List<View> rows = shareSheet("[6,3,1]");
        assertEquals(Arrays.asList("复制链接", "微信好友"), Arrays.asList(text(rows.get(0)), text(rows.get(1))));
        rows.get(1).performClick();
        await(() -> ShareHandler.SHARES.size() == 1);
        assertArrayEquals(new Object[]{false, "Shop", "A page", null, base + "/second.html"}, ShareHandler.SHARES.get(0));

        // The share plugin reports the outcome as a local broadcast named after itself.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ShareHandler.class.getName()).putExtra("code", 0));
        await(() -> answers.size() > 1);
        PluginResult result = answers.get(1);
        assertTrue(result.getKeepCallback());
        JSONObject message = new JSONObject(result.getMessage());
        assertEquals(4, message.getInt("code"));
        JSONObject share = new JSONObject(message.getString("data"));
        assertEquals(0, share.getInt("code"));
        assertEquals(1, share.getInt("shareType"));
    }

    @Test
    public void copyLinkPutsTheShareUrlOnTheClipboard() throws Exception {
        List<View> rows = shareSheet("[6]");
        assertEquals("复制链接", text(rows.get(0)));
        rows.get(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(base + "/second.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getAliPayOrderStringAnswersTheFirstRedirect() throws Exception {
        call("getAliPayOrderString", "[{\"url\":\"" + base + "/pay\"}]");
        ALiPayActivity pay = started(ALiPayActivity.class);
        WebView view = (WebView) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(base + "/pay", shadowOf(view).getLastLoadedUrl());
        // The WebView follows the pay server's redirect, asking its client first.
        String redirect = get(base + "/pay").getHeaderField("Location");
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(redirect, true)));
        assertTrue(pay.isFinishing());
        await(() -> !answers.isEmpty());
        assertEquals(PluginResult.Status.OK.ordinal(), answers.get(0).getStatus());
        assertEquals(ALIPAY, new JSONTokener(answers.get(0).getMessage()).nextValue());
    }

    @Test
    public void callsTheCodeRefusesAreAnsweredWithTheirErrors() throws Exception {
        String page = base + "/page.html";
        assertEquals("Android端暂不支持", errorMessage(call("openWithAnimation", "[{\"url\":\"" + page + "\"}]")));
        assertEquals("打开网页地址不合法", errorMessage(call("open", "[{\"url\":\"ftp://127.0.0.1/page.html\"}]")));
        assertEquals("分享标题不能为空", errorMessage(call("open",
                "[{\"url\":\"" + page + "\",\"share\":{\"webpageUrl\":\"" + page + "\"}}]")));
        assertEquals("url地址不合法", errorMessage(call("getAliPayOrderString", "[{\"url\":\"alipays://platformapi\"}]")));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call("close", "[]").get(0).getStatus());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void theAgreementLinkOnTheSplashDialogOpensItsPage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MaterialDialog consent = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView content = consent.getCustomView().findViewById(R.id.user_private_protocol_tv_content);
        Spanned text = (Spanned) content.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView view = screen.findViewById(R.id.act_web_view_webview);
        assertEquals("https://agreement.example/sst_user_protocol.html", shadowOf(view).getLastLoadedUrl());
        // Hidden, without network images, until the page is done; the bar shows the page's title.
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertTrue(view.getSettings().getBlockNetworkImage());
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        chrome.onReceivedTitle(view, "盛商通用户协议");
        chrome.onProgressChanged(view, 100);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(!view.getSettings().getBlockNetworkImage());
        assertEquals("盛商通用户协议", ((TextView) screen.findViewById(R.id.act_webview_tv_title)).getText().toString());
        screen.findViewById(R.id.act_web_view_iv_back).performClick();
        assertTrue(screen.isFinishing());
    }
}
