package com.obrevo.shop;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.obrevo.shop.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UtilsPlugin's calls into the system: intents, window modes, permissions, call log, ping, screenshots. */
@RunWith(RobolectricTestRunner.class)
public class UtilsPluginSystemTest extends UtilsPluginBase {

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void systemScreensAreOpened() throws Exception {
        shadowOf(app).clearNextStartedActivities();
        ok(call("openUrlInBrowser", "https://www.service.example/a"));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.service.example/a", intent.getDataString());
        ok(call("appStore", "market://details?id=other.app"));
        assertEquals("market://details?id=other.app", started().getDataString());
        ok(call("appScore"));
        assertEquals("market://details?id=com.obrevo.shop", started().getDataString());
        ok(call("openPrefsSettings"));
        intent = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.obrevo.shop", intent.getDataString());
        ok(call("goHome"));
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
        ok(call("toWifiSetting"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());

        File pdf = new File(dir, "doc.pdf");
        Files.write(pdf.toPath(), new byte[]{'%', 'P', 'D', 'F'});
        ok(call("openPdf", "file://" + pdf.getPath()));
        intent = started();
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", target.getType());
        assertEquals("content://com.obrevo.shop.FileProvider/files/utils/doc.pdf", target.getDataString());
        assertEquals("文件不存在", error(call("openPdf", dir + "/none.pdf")).getString("message"));
        File apk = new File(dir, "new.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        ok(call("installApp", apk.getPath()));
        intent = started();
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content://com.obrevo.shop.FileProvider/files/utils/new.apk", intent.getDataString());

        ok(call("setDeviceOrientation", "landscape"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
        ok(call("setDeviceOrientation", "portrait"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());
        ok(call("setKeyboardModel", 1));
        await(() -> (host.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        send("setKeyboardModel");
        await(() -> (host.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Test
    public void checkPermissionAsksForWhatIsMissing() throws Exception {
        List<PluginResult> answers = send("checkPermission", new JSONArray().put("CAMERA"));
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        await(() -> !answers.isEmpty());
        JSONObject denied = error(answers.get(0));
        assertEquals(1100, denied.getInt("code"));
        assertEquals("[\"android.permission.CAMERA\"]", denied.getString("message"));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ok(call("checkPermission", Manifest.permission.CAMERA));
        assertEquals(1001, error(call("checkPermission")).getInt("code"));
    }

    private static ContentValues row(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    @Test
    public void callLogOfGivenNumbersOnceGranted() throws Exception {
        Robolectric.setupContentProvider(RowsProvider.class, CallLog.AUTHORITY);
        RowsProvider.ROWS.clear();
        for (long date : new long[]{3000, 2000, 1000}) {
            RowsProvider.ROWS.add(row(CallLog.Calls.NUMBER, "10086", CallLog.Calls.CACHED_NAME, "客服",
                    CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE, CallLog.Calls.DATE, date, CallLog.Calls.DURATION, 60));
        }
        RowsProvider.ROWS.add(row(CallLog.Calls.NUMBER, "10010", CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE,
                CallLog.Calls.DATE, 500, CallLog.Calls.DURATION, 0));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);

        JSONObject calls = new JSONObject(ok(call("getCallLogInfo", new JSONArray().put("10086").put("10010").put("95555"), 2)));
        assertEquals(2, calls.length());
        JSONArray service = calls.getJSONArray("10086");
        assertEquals(2, service.length());
        assertEquals(3000, service.getJSONObject(0).getLong("date"));
        assertEquals("客服", service.getJSONObject(0).getString("name"));
        assertEquals(60, service.getJSONObject(1).getLong("duration"));
        assertEquals(CallLog.Calls.MISSED_TYPE, calls.getJSONArray("10010").getJSONObject(0).getInt("type"));

        assertEquals("无通话记录", error(call("getCallLogInfo", new JSONArray().put("95555"))).getString("message"));
        assertEquals(1001, error(call("getCallLogInfo")).getInt("code"));
    }

    @Test
    public void pingReportsPacketLoss() throws Exception {
        assertEquals("0%", ok(call("startPing", "127.0.0.1", 1)));
    }

    @Test
    public void screenshotsAreReportedUntilRemoved() throws Exception {
        Robolectric.setupContentProvider(RowsProvider.class, MediaStore.AUTHORITY);
        RowsProvider.ROWS.clear();
        List<PluginResult> answers = send("monitorScreenshot");
        String shot = "/sdcard/Pictures/Screenshots/Screenshot_20240101.png";
        RowsProvider.ROWS.add(0, row(MediaStore.Images.ImageColumns.DATA, shot));
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        await(() -> !answers.isEmpty());
        assertEquals(shot, ok(answers.get(0)));
        assertTrue(answers.get(0).getKeepCallback());

        // A camera photo is no screenshot.
        RowsProvider.ROWS.add(0, row(MediaStore.Images.ImageColumns.DATA, "/sdcard/DCIM/Camera/IMG_1.jpg"));
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        ok(call("removeMonitorScreenshot"));
        RowsProvider.ROWS.add(0, row(MediaStore.Images.ImageColumns.DATA, "/sdcard/Pictures/Screenshots/Screenshot_2.png"));
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        await(() -> true);
        assertEquals(1, answers.size());
    }
}
