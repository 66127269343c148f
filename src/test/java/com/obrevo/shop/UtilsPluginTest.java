package com.obrevo.shop;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UtilsPlugin as the web app calls it: device facts, crypto, files and images, web view, notices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsPluginTest extends UtilsPluginBase {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void clipboardAndCallsItCannotServe() throws Exception {
        ok(call("saveTextToClipboard", "复制的文字"));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("复制的文字", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制的文字", ok(call("getTextOfClipboard")));

        assertEquals(1001, error(call("saveTextToClipboard")).getInt("code"));
        JSONObject unknown = error(call("noSuchAction"));
        assertEquals(-1, unknown.getInt("code"));
        assertEquals("android not support noSuchAction", unknown.getString("message"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-night-xxhdpi")
    public void appAndDeviceFacts() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("CHANNEL", "store7");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1000;
        memory.totalMem = 4000;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);

        assertEquals("1.0", ok(call("getAppVersion")));
        assertEquals("com.obrevo.shop", ok(call("getAppID")));
        assertEquals("store7", ok(call("getChannel")));
        assertEquals("42", ok(call("getBatteryLevel")));
        assertEquals("false", ok(call("isWifiEnabled")));
        assertEquals("true", ok(call("isBluetoothEnable")));
        assertEquals("true", ok(call("isDarkMode")));
        JSONObject screen = new JSONObject(ok(call("getDeviceScreenResolution")));
        assertEquals(1080, screen.getInt("width"));
        assertEquals(1920, screen.getInt("height"));
        JSONObject storage = new JSONObject(ok(call("getStorageSize")));
        assertEquals(10 * 4096, storage.getLong("freeSize"));
        assertEquals(100 * 4096, storage.getLong("totalSize"));
        JSONObject info = new JSONObject(ok(call("getDeviceInfo")));
        assertEquals(1000, info.getLong("availableMemorySize"));
        assertEquals(4000, info.getLong("memorySize"));
        assertEquals(10 * 4096, info.getLong("availableStorageSize"));
        assertEquals(100 * 4096, info.getLong("totalStorageSize"));
        assertEquals(Build.SUPPORTED_ABIS[0], info.getString("cpuType"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals("store7", info.getString("channel"));
        assertEquals("com.obrevo.shop", info.getString("applicationId"));
    }

    @Test
    public void filesEncryptedWithAesDecryptBack() throws Exception {
        File plain = new File(dir, "plain.txt");
        File sealed = new File(dir, "out/sealed.bin");
        File opened = new File(dir, "opened.txt");
        byte[] content = new byte[20000];
        Arrays.fill(content, (byte) 'x');
        Files.write(plain.toPath(), content);

        ok(call("encryptFile", plain.getPath(), "file://" + sealed.getPath()));
        byte[] cipher = Files.readAllBytes(sealed.toPath());
        assertTrue(cipher.length > content.length);
        assertFalse(new String(cipher, StandardCharsets.ISO_8859_1).contains("xxxxxxxx"));
        ok(call("decryptFile", "file://" + sealed.getPath(), opened.getPath()));
        assertArrayEquals(content, Files.readAllBytes(opened.toPath()));

        // A file encryptFile did not make is refused, and so is a missing one.
        assertEquals(-1, error(call("decryptFile", plain.getPath(), opened.getPath())).getInt("code"));
        assertEquals("srcFile不存在", error(call("encryptFile", dir + "/none", opened.getPath())).getString("message"));
    }

    @Test
    public void rsaTextRoundTripWithTheCallersKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String publicKey = java.util.Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String privateKey = "-----BEGIN PRIVATE KEY-----\n"
                + java.util.Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----";
        String text = new String(new char[40]).replace("\0", "订单号");   // 360 bytes: four RSA blocks

        String sealed = ok(call("encryptStringWithRSA", publicKey, text));
        byte[] blocks = java.util.Base64.getDecoder().decode(sealed);
        assertEquals(4 * 128, blocks.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[] first = cipher.doFinal(blocks, 0, 128);
        assertArrayEquals(Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), 117), first);
        assertEquals(text, ok(call("decryptStringWithRSA", privateKey, sealed)));
        assertEquals(1001, error(call("decryptStringWithRSA", privateKey)).getInt("code"));
    }

    @Test
    public void hmacSha256IsTheUpperCaseHexOfJavaxCrypto() throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("s3cret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal("order=7&amount=100".getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        assertEquals(hex.toString(), ok(call("digestStringWithHMACSha256", "s3cret", "order=7&amount=100")));
    }

    @Test
    public void imagesFilesAndScreenshots() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        File image = new File(dir, "img/a.png");
        File rotated = new File(dir, "img/b.png");

        ok(call("imageWithBase64String", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "file://" + image));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(image.toPath()));
        byte[] back = Base64.decode(ok(call("imageToBase64String", image.getPath())), Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(back, 0, back.length);
        assertEquals(4, decoded.getWidth());
        assertEquals(Color.RED, decoded.getPixel(1, 1));
        ok(call("roateImg", image.getPath(), rotated.getPath()));
        Bitmap turned = BitmapFactory.decodeFile(rotated.getPath());
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());

        JSONArray list = new JSONArray(ok(call("getFileList", "file://" + image.getParent())));
        assertEquals(2, list.length());
        JSONObject entry = list.getJSONObject(0).getString("name").equals("a.png") ? list.getJSONObject(0) : list.getJSONObject(1);
        assertTrue(entry.getBoolean("isFile"));
        assertEquals(image.length(), entry.getLong("length"));
        assertEquals("无效的path", error(call("getFileList", dir + "/none")).getString("message"));

        // Robolectric's WebView has no engine to size it (its setFrame goes to the missing engine);
        // on a device it fills the window.
        CordovaWebView appView = ReflectionHelpers.getField(host, "appView");
        ReflectionHelpers.setField(View.class, appView.getView(), "mRight", 320);
        ReflectionHelpers.setField(View.class, appView.getView(), "mBottom", 470);
        File shot = new File(dir, "shots/web.jpg");
        assertEquals(shot.getPath(), ok(call("screenshot", shot.getPath(), new JSONObject().put("width", 40).put("height", 30))));
        Bitmap picture = BitmapFactory.decodeFile(shot.getPath());
        assertEquals(40, picture.getWidth());
        assertEquals(30, picture.getHeight());
    }

    @Test
    public void picturesAndVideosAreSavedToTheAlbum() throws Exception {
        byte[] video = "not really a video".getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(video);
            }
        });
        server.start();
        File picture = new File(dir, "pic.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});

        ok(call("savePicToAlbum", "file://" + picture.getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.getAbsolutePath()));
        ok(call("saveVideoToPhotosAlbum", "http://127.0.0.1:" + server.getAddress().getPort() + "/media/clip.mp4"));
        File saved = new File(Environment.getExternalStorageDirectory(), "mysoft/clip.mp4");
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        assertEquals("文件不存在", error(call("savePicToAlbum", dir + "/none.jpg")).getString("message"));
    }

    @Test
    public void webViewCookiesAndCache() throws Exception {
        String url = "https://www.service.example/shop";
        ok(call("setCookie", url, "sid=abc"));
        assertEquals("sid=abc", ok(call("getCookie", url)));
        ok(call("clearCookies"));
        assertEquals("cookie is null", error(call("getCookie", url)).getString("message"));
        ok(call("setCookiesEnabled", false));
        assertFalse(CookieManager.getInstance().acceptCookie());

        ok(call("clearWebViewCache"));
        CordovaWebView appView = ReflectionHelpers.getField(host, "appView");
        WebView webView = (WebView) appView.getView();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void statusBarTextShowsAndClears() throws Exception {
        View decor = host.getWindow().getDecorView();
        ok(call("setStatusBarText", new JSONObject().put("text", "正在通话")));
        assertTrue(TestSupport.findText(decor, "正在通话") != null);
        ok(call("clearStatusBarText"));
        assertNull(TestSupport.findText(decor, "正在通话"));

        assertEquals("text不能为空", error(call("setStatusBarText", new JSONObject())).getString("message"));
        // Without its argument getJSONObject(0) throws, which Cordova answers as a JSON error.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), call("setStatusBarText").getStatus());
    }

    @Test
    public void localNotificationsAndToast() throws Exception {
        ok(call("sendLocalNotification", new JSONObject().put("id", 7).put("title", "订单").put("body", "已发货")));
        ok(call("sendLocalNotification", new JSONObject().put("id", 8).put("title", "消息").put("body", "新消息")));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notice = shadowOf(manager).getNotification(7);
        assertEquals("订单", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("已发货", notice.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals("mic_scheme://com.obrevo.shop/notify", open.getDataString());
        assertEquals(0x24000000, open.getFlags());

        ok(call("removeLocalNotification", 7));
        StatusBarNotification[] left = shadowOf(manager).getActiveNotifications();
        assertEquals(1, left.length);
        assertEquals(8, left[0].getId());
        ok(call("removeLocalNotification", -1));
        assertEquals(0, shadowOf(manager).getActiveNotifications().length);

        ok(call("toast", "已保存"));
        assertEquals("已保存", TestSupport.toastText());
    }
}
