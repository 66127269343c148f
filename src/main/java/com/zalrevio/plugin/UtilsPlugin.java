/*
 * Cordova plugin that maps action names sent from the web layer to device utilities: clipboard,
 * browser and settings intents, WebView cookies and cache, image rotation and Base64 conversion,
 * file encryption, RSA and HMAC-SHA256, notifications, ping, call-log queries and device facts.
 * onExecute hands each action to a private handler. The handler reads its JSONArray arguments,
 * reports bad input through callback.paramsError, and reports other failures through defError or
 * error. Handlers that touch views or the window post to the UI thread, while file, network, image
 * and crypto work goes to the Cordova thread pool, so those results arrive asynchronously. Two
 * pieces of state outlive a single call, the screenshot monitor and the battery receiver, and
 * onDestroy unregisters both.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.WindowManager;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.NotificationController;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.core.utils.UIToast;
import com.zalrevio.plugin.utils.AESHelper;
import com.zalrevio.plugin.utils.CallLogReader;
import com.zalrevio.plugin.utils.DeviceHelper;
import com.zalrevio.plugin.utils.PermissionChecker;
import com.zalrevio.plugin.utils.RSAHelper;
import com.zalrevio.plugin.utils.RealScreenSize;
import com.zalrevio.plugin.utils.ScreenshotMgr;
import com.zalrevio.plugin.utils.TopWidget;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UtilsPlugin
 * 工具类插件
 */

public class UtilsPlugin extends BaseCordovaPlugin {

    /**
     * Created on the first monitorScreenshot call and reused afterwards; removeMonitorScreenshot
     * and onDestroy unregister it but keep the instance.
     */
    private ScreenshotMgr screenshotMgr;

    @Override
    protected void pluginInitialize() {
        // Attached once per plugin instance; setStatusBarText and clearStatusBarText never call it
        // directly and only post TopWidget.Params events on EventBus.
        TopWidget.attach(activity);
    }

    @Override
    public void onDestroy() {
        // Unregisters what monitorScreenshot and the pre-Lollipop branch of getBatteryLevel may
        // have left registered, before the base class tears down.
        if (screenshotMgr != null) {
            screenshotMgr.unregister();
        }

        if (batteryReceiver != null) {
            activity.unregisterReceiver(batteryReceiver);
        }

        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray params, CallbackWrapper callback) throws JSONException {

        // Action names are matched exactly as the web side sends them, so renaming a case breaks
        // the JavaScript caller; savePicToAlbum and saveVideoToPhotosAlbum fall through to the
        // same handler.
        switch (action) {
            case "openUrlInBrowser":
                openUrlInBrowser(params, callback);
                break;
            case "saveTextToClipboard":
                saveTextToClipboard(params, callback);
                break;
            case "getTextOfClipboard":
                getTextOfClipboard(callback);
                break;
            case "getAppVersion":
                getAppVersion(callback);
                break;
            case "getDeviceScreenResolution":
                getDeviceScreenResolution(callback);
                break;
            case "encryptFile":
                encryptAndDecryptFile(params, callback, true);
                break;
            case "decryptFile":
                encryptAndDecryptFile(params, callback, false);
                break;
            case "encryptStringWithRSA":
                encryptAndDecryptStringWithRSA(params, callback, true);
                break;
            case "decryptStringWithRSA":
                encryptAndDecryptStringWithRSA(params, callback, false);
                break;
            case "digestStringWithHMACSha256":
                digestStringWithHMACSha256(params, callback);
                break;
            case "getAppID":
                getAppID(callback);
                break;
            case "getFileList":
                getFileList(params, callback);
                break;
            case "setKeyboardModel":
                setKeyboardModel(params, callback);
                break;
            case "openPdf":
                openPdf(params, callback);
                break;
            case "monitorScreenshot":
                monitorScreenshot(callback);
                break;
            case "removeMonitorScreenshot":
                removeMonitorScreenshot(callback);
                break;
            case "screenshot":
                screenshot(params, callback);
                break;
            case "openPrefsSettings":
                openPrefsSettings(callback);
                break;
            case "imageWithBase64String":
                imageWithBase64String(params, callback);
                break;
            case "imageToBase64String":
                imageToBase64String(params, callback);
                break;
            case "getStorageSize":
                getStorageSize(callback);
                break;
            case "savePicToAlbum":
            case "saveVideoToPhotosAlbum":
                saveMediaToAlbum(params, callback);
                break;
            case "installApp":
                installApp(params, callback);
                break;
            case "startPing":
                startPing(params, callback);
                break;
            case "setCookiesEnabled":
                setCookiesEnabled(params, callback);
                break;
            case "setCookie":
                setCookie(params, callback);
                break;
            case "getCookie":
                getCookie(params, callback);
                break;
            case "clearCookies":
                clearCookies(callback);
                break;
            case "clearWebViewCache":
                clearWebViewCache(callback);
                break;
            case "setStatusBarText":
                setStatusBarText(params, callback);
                break;
            case "clearStatusBarText":
                clearStatusBarText(callback);
                break;
            case "roateImg":
                rotateImage(params, callback);
                break;
            case "appScore":
                appScore(callback);
                break;
            case "checkPermission":
                // checkPermission is delegated wholesale to PermissionChecker, which receives this
                // plugin, the raw params and the callback.
                PermissionChecker.execute(this, params, callback);
                break;
            case "getBatteryLevel":
                getBatteryLevel(callback);
                break;
            case "sendLocalNotification":
                sendLocalNotification(params, callback);
                break;
            case "removeLocalNotification":
                removeLocalNotification(params, callback);
                break;
            case "toast":
                toast(params, callback);
                break;
            case "goHome":
                goHome(callback);
                break;
            case "isBluetoothEnable":
                isBluetoothEnable(callback);
                break;
            case "getChannel":
                getChannel(callback);
                break;
            case "getDeviceInfo":
                getDeviceInfo(callback);
                break;
            case "getCallLogInfo":
                getCallLogInfo(params, callback);
                break;
            case "setDeviceOrientation":
                setDeviceOrientation(params, callback);
                break;
            case "appStore":
                appStore(params, callback);
                break;
            case "isWifiEnabled":
                isWifiEnabled(callback);
                break;
            case "toWifiSetting":
                toWifiSetting(callback);
                break;
            case "isDarkMode":
                isDarkMode(callback);
                break;
            default:
                // Unknown actions are reported through the callback instead of returning false, so
                // the caller always gets an error naming the action.
                callback.defError("android not support " + action);
                break;
        }

        // Always true: every action, known or not, counts as handled, and any reply travels
        // through the callback.
        return true;
    }

    private void isDarkMode(CallbackWrapper callback) {
        Configuration configuration = APPContext.get().getResources().getConfiguration();
        // Masking keeps only the night-mode bits of uiMode and drops the UI type and other flags;
        // both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED yield false.
        int currentMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkMode = (currentMode == Configuration.UI_MODE_NIGHT_YES);
        callback.success(isDarkMode);
    }

    private void toWifiSetting(CallbackWrapper callback) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike most handlers, a failure here is reported with callback.error rather than
            // defError.
            callback.error(e.toString());
        }
    }

    private void isWifiEnabled(CallbackWrapper callback) {
        Context context = activity.getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager is reported as false, not as an error.
        callback.success(wifiManager != null && wifiManager.isWifiEnabled());
    }

    private void appStore(JSONArray params, CallbackWrapper callback) {
        // The first argument is any URI string, parsed as-is and opened with ACTION_VIEW, so it is
        // handled by whichever app resolves that scheme; if none does, startActivity throws and
        // the exception text goes to defError.
        String schema = params.optString(0);
        if (StrUtils.isEmpty(schema)) {
            callback.paramsError("schema不能为空");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schema));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e.toString());
        }
    }

    private void setDeviceOrientation(final JSONArray params, final CallbackWrapper callback) {
        // setRequestedOrientation changes the window, so it runs on the UI thread, and the
        // callback is answered from there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String orientation = params.optString(0);
                    // Only the exact string "landscape" selects landscape; any other value,
                    // including a missing argument (optString gives an empty string), falls to
                    // portrait.
                    if ("landscape".equals(orientation)) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    callback.success();
                } catch (Exception e) {
                    callback.defError(e.toString());
                }
            }
        });
    }

    private void getCallLogInfo(final JSONArray params, final CallbackWrapper callback) {
        // Argument 0 must be a JSON array of phone numbers; argument 1 caps the entries per number
        // and defaults to 5 when absent or not numeric.
        final JSONArray phoneArray = params.optJSONArray(0);
        final int limit = params.optInt(1, 5);
        if (phoneArray == null) {
            callback.paramsError("phones不能为空");
            return;
        }
        // Call-log and contacts permissions are requested together. The query is submitted only
        // from granted(), and requestPermission decides what reaches the callback on refusal.
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                // The content-provider query runs on the thread pool, keeping it off the UI
                // thread.
                cordova.getThreadPool().submit(new Runnable() {
                    @Override
                    public void run() {
                        //1、获取参数
                        List<String> phoneList = GsonInit.toList(phoneArray, String.class);
                        String[] phones = phoneList.toArray(new String[0]);

                        //2、查询通话记录
                        Map<String, List<CallLogReader.CallLogInfo>> map = CallLogReader.execute(activity, phones, limit);
                        // An empty map, meaning no number had any matching record, is reported as
                        // an error rather than as an empty JSON object.
                        if (map.isEmpty()) {
                            callback.defError("无通话记录");
                            return;
                        }

                        //3、返回结果
                        String json = GsonInit.toJson(map);
                        // The result is a JSON object keyed by phone number; each value is the
                        // list of CallLogInfo entries as serialised by Gson.
                        callback.success(json);
                    }
                });
            }
        }, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);

    }

    private void getDeviceInfo(CallbackWrapper callback) {
        JSONObject jsonObject = new JSONObject();
        // Any exception stops filling the object but is swallowed, so the caller still gets
        // success with whatever keys were put before the failure.
        try {
            // In both pairs, first is the available amount and second is the total.
            Pair<Long, Long> memory = DeviceHelper.getMemoryPair(activity);
            jsonObject.put("availableMemorySize", memory.first);
            jsonObject.put("memorySize", memory.second);

            Pair<Long, Long> storage = DeviceHelper.getStoragePair();
            jsonObject.put("availableStorageSize", storage.first);
            jsonObject.put("totalStorageSize", storage.second);

            jsonObject.put("cpuType", DeviceHelper.getCpuType());
            jsonObject.put("isRoot", DeviceHelper.isRoot());
            jsonObject.put("applicationId", activity.getPackageName());
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            jsonObject.put("brand", Build.BRAND);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("channel", SystemHelper.getChannel(activity));
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.success(jsonObject);
    }

    private void getChannel(CallbackWrapper callback) {
        // Same channel value that getDeviceInfo reports under "channel".
        callback.success(SystemHelper.getChannel(activity));
    }

    private void isBluetoothEnable(CallbackWrapper callback) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 设备不支持蓝牙时 getDefaultAdapter 返回 null
        boolean enable = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        callback.success(enable);
    }

    private void goHome(CallbackWrapper callback) {
        try {
            // ACTION_MAIN with CATEGORY_HOME brings up the home screen; this activity is not
            // finished.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e.toString());
        }
    }

    /**
     * toast
     *
     * @param params
     * @param callback
     */
    private void toast(final JSONArray params, final CallbackWrapper callback) {
        // Checked before posting, so an empty text fails synchronously without touching the UI
        // thread.
        final String text = params.optString(0);
        if (StrUtils.isEmpty(text)) {
            callback.paramsError("text不能为空");
            return;
        }
        // Toasts are shown from the UI thread, so the success reply is also sent from there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIToast.show(activity, text);
                callback.success();
            }
        });
    }

    private void removeLocalNotification(JSONArray params, CallbackWrapper callback) {

        // optInt returns 0 when the argument is missing or not numeric, so -1 has to be passed
        // explicitly to cancel all notifications; a missing id cancels notification 0.
        int id = params.optInt(0);
        if (id == -1) {
            NotificationController.cancel(activity);
        } else {
            NotificationController.cancel(activity, id);
        }
        callback.success();
    }

    private void sendLocalNotification(JSONArray params, CallbackWrapper callback) {
        JSONObject jsonObject = params.optJSONObject(0);
        if (jsonObject == null) {
            callback.paramsError("推送信息不能为空");
            return;
        }
        // Missing fields fall back to id 0 and to an empty title and body.
        int id = jsonObject.optInt("id", 0);
        String title = jsonObject.optString("title", "");
        String text = jsonObject.optString("body", "");
        try {
            // The click target is an intent URI built from this app's package name, so it differs
            // per installed package and carries no caller input.
            String schema = String.format(Locale.getDefault(), "mic_scheme://%s/notify#Intent;launchFlags=0x24000000;end", activity.getPackageName());
            // The title is passed twice, filling two separate parameters of send, with the body
            // last.
            NotificationController.send(activity, schema, id, title, title, text);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e.toString());
        }
    }

    /**
     * Set only on the pre-Lollipop path of getBatteryLevel, so that a later call or onDestroy can
     * unregister it.
     */
    private BroadcastReceiver batteryReceiver;

    /**
     * 获取<strong style="color:#f00;">当前电量</strong>。
     *
     * @param callback 回调当前电量（取值范围：{@code 0~100}）
     */
    @SuppressLint("ObsoleteSdkInt")
    private void getBatteryLevel(final CallbackWrapper callback) {

        // From API 21, BatteryManager reports capacity directly as a percentage, so the answer is
        // synchronous.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
            int level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            callback.success(level);
        } else {
            // Unregistering the previous receiver first means at most one battery receiver is
            // registered at any time, however often this is called.
            if (batteryReceiver != null) {
                activity.unregisterReceiver(batteryReceiver);
            }
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // EXTRA_LEVEL is read raw, without dividing by EXTRA_SCALE, and 0 is reported
                    // when the extra is missing.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    callback.success(level);
                }
            };

            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver fires right after
            // registration with the current state and again on each later change.
            activity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    private void appScore(CallbackWrapper callback) {
        try {
            // The market scheme is handled by whichever store app resolves it; with none
            // installed, startActivity throws and the error text is returned.
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent activityIntent = new Intent(Intent.ACTION_VIEW, uri);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(activityIntent);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e.toString());
        }
    }

    /**
     * 旋转图片
     *
     * @param params
     * @param callback
     */
    private void rotateImage(final JSONArray params, final CallbackWrapper callback) {

        // Decoding, rotating and writing a full bitmap is slow, so the whole job runs on the pool;
        // the argument checks inside it therefore answer asynchronously too.
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Bitmap rotatedBitmap = null;
                try {
                    String sourcePath = params.optString(0);
                    String rotatePath = params.optString(1);
                    // The angle is in degrees, clockwise in Android's coordinates, default 90. A
                    // 90 or 270 turn swaps the output width and height, because createBitmap sizes
                    // the result to the transformed bounds: a 400x300 image comes out 300x400.
                    int angle = params.optInt(2, 90);
                    if (StrUtils.isEmpty(sourcePath) || StrUtils.isEmpty(rotatePath)) {
                        callback.paramsError("sourcePath或rotatePath不能为空");
                        return;
                    }

                    File sourceFile = new File(FileManager.getAbsolutePath(sourcePath));
                    File rotateFile = new File(FileManager.getAbsolutePath(rotatePath));
                    if (!sourceFile.exists() || !sourceFile.isFile()) {
                        callback.paramsError("图片不存在");
                        return;
                    }

                    bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
                    Matrix rotateMx = new Matrix();
                    rotateMx.postRotate(angle);
                    // Passing true requests filtering while the matrix is applied, which smooths
                    // angles that are not multiples of 90.
                    rotatedBitmap = Bitmap.createBitmap(bitmap,
                            0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            rotateMx, true);

                    // When source and destination are the same file, the file is deleted first,
                    // which is possible because the decoded pixels are already in memory.
                    // Otherwise the destination's parent folders are created so the stream can
                    // open.
                    if (sourceFile.getAbsolutePath().equals(rotateFile.getAbsolutePath())) {
                        IOUtils.delFileOrFolder(sourceFile);
                    } else {
                        IOUtils.createFolder(rotateFile.getParent());
                    }
                    try (FileOutputStream out = new FileOutputStream(rotateFile)) {
                        // Output is always PNG, whatever the input format or destination
                        // extension; PNG is lossless, so the quality value 100 has no effect.
                        rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    callback.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                } finally {
                    // Both bitmaps are recycled in finally, so their pixel memory is freed on
                    // success, on early return and on failure alike.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    if (rotatedBitmap != null) {
                        rotatedBitmap.recycle();
                    }
                }
            }
        });
    }

    private void clearStatusBarText(CallbackWrapper callback) {
        // Hiding is requested by posting a Params with show set to false; its other fields keep
        // their defaults.
        TopWidget.Params params = new TopWidget.Params();
        params.show = false;
        EventBus.getDefault().post(params);
        callback.success();
    }

    private void setStatusBarText(JSONArray params, CallbackWrapper callback) throws JSONException {
        // getJSONObject throws JSONException when index 0 is missing or is not an object;
        // onExecute declares that exception, so it propagates to onExecute's caller.
        JSONObject jsonObject = params.getJSONObject(0);
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        // The object is round-tripped through Gson into TopWidget.Params, so its keys must match
        // that class's field names; text must be non-empty.
        TopWidget.Params widgetParams = GsonInit.fromJson(jsonObject.toString(), TopWidget.Params.class);
        if (widgetParams == null || TextUtils.isEmpty(widgetParams.text)) {
            callback.paramsError("text不能为空");
            return;
        }
        // show is forced to true whatever the caller sent, so this call always displays; hiding
        // goes through clearStatusBarText.
        widgetParams.show = true;
        EventBus.getDefault().post(widgetParams);
        callback.success();
    }

    /**
     * 清理 WebView 缓存
     *
     * @param callback
     */
    private void clearWebViewCache(final CallbackWrapper callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // WebView calls happen on the UI thread; this clears both the resource cache and
                // the back/forward history, but not cookies.
                webView.clearCache();
                webView.clearHistory();
                callback.success();
            }
        });
    }

    /**
     * 清理 WebView Cookies 缓存
     *
     * @param callback
     */
    private void clearCookies(final CallbackWrapper callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing is followed by flush, so the removal is written to persistent storage
                // and not only held in memory.
                webView.getCookieManager().clearCookies();
                webView.getCookieManager().flush();
                callback.success();
            }
        });
    }

    private void getCookie(JSONArray params, final CallbackWrapper callback) {
        final String url = params.optString(0);
        if (StrUtils.isEmpty(url)) {
            callback.paramsError("url不能为空");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cookies for the URL come back as one string; an empty or null result is
                // reported as an error rather than as an empty success.
                String cookie = webView.getCookieManager().getCookie(url);
                if (TextUtils.isEmpty(cookie)) {
                    callback.defError("cookie is null");
                } else {
                    callback.success(cookie);
                }
            }
        });
    }

    private void setCookie(JSONArray params, final CallbackWrapper callback) {
        final String url = params.optString(0);
        final String value = params.optString(1);
        if (StrUtils.isEmpty(url) || StrUtils.isEmpty(value)) {
            callback.paramsError("url或value不能为空");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // value is applied as one cookie string for url, and flush persists it right away.
                webView.getCookieManager().setCookie(url, value);
                webView.getCookieManager().flush();
                callback.success();
            }
        });
    }

    private void setCookiesEnabled(final JSONArray params, final CallbackWrapper callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read inside the UI runnable; a missing or non-boolean argument enables cookies.
                boolean isCookiesEnabled = params.optBoolean(0, true);
                webView.getCookieManager().setCookiesEnabled(isCookiesEnabled);
                webView.getCookieManager().flush();
                callback.success();
            }
        });
    }

    private void startPing(JSONArray params, final CallbackWrapper callback) {
        // A missing host falls back to the default shown, so the empty check below only fails when
        // an empty string is passed explicitly; num defaults to 4 packets.
        final String host = params.optString(0, "www.baidu.com");
        final int num = params.optInt(1, 4);
        if (StrUtils.isEmpty(host)) {
            callback.paramsError("host不能为空");
            return;
        }

        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String line;
                BufferedReader reader = null;
                try {
                    // host 作为单独参数传入，避免被拆分成额外的命令参数
                    String[] cmd = {"ping", "-c", String.valueOf(num), host};
                    // The pool thread stays occupied for the whole ping run, because readLine
                    // blocks until ping prints or exits.
                    Process process = Runtime.getRuntime().exec(cmd);
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        // Only the summary line is parsed. For "4 packets transmitted, 4 received,
                        // 0% packet loss", indexOf("received") plus 10 skips "received, " and
                        // lands on "0", and the substring ends just after the first "%", giving
                        // "0%".
                        if (line.contains("packet loss")) {
                            int receivedIndex = line.indexOf("received");
                            int percentIndex = line.indexOf("%");
                            String packetLoss = line.substring(receivedIndex + 10, percentIndex + 1);
                            callback.success(packetLoss);
                            return;
                        }
                    }
                    // Reached when ping's standard output ends without any line containing "packet
                    // loss".
                    callback.defError("ping失败");
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                } finally {
                    IOUtils.closeQuietly(reader);
                }
            }
        });
    }

    private void installApp(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }

        // Paths go through FileManager.getAbsolutePath, the same conversion every file-taking
        // action in this plugin uses.
        File apkFile = new File(FileManager.getAbsolutePath(path));
        if (!apkFile.isFile() || !apkFile.exists()) {
            callback.paramsError("apk不存在");
            return;
        }

        // success is sent as soon as the install request is handed off, not when installation
        // finishes.
        SystemHelper.installApk(activity, apkFile);
        callback.success();
    }

    /**
     * 保存照片或视频到系统相册
     *
     * @param params
     * @param callback
     */
    private void saveMediaToAlbum(JSONArray params, final CallbackWrapper callback) {
        // path may be a local path or a URL starting with "http", which also covers https.
        final String path = params.optString(0);
        if (TextUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }

        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    File srcFile;
                    if (path.startsWith("http")) {
                        // execute() is OkGo's blocking call, which is acceptable here because this
                        // runs on a pool thread.
                        Response response = OkGo.get(path).execute();
                        try {
                            File desDir = new File(Environment.getExternalStorageDirectory(), "mysoft");
                            // The body is saved into a folder under external storage, and
                            // FileConvert is given no file name, so it chooses one. Any Throwable
                            // is wrapped so that the single catch below reports it.
                            srcFile = new FileConvert(desDir.getAbsolutePath(), null).convertResponse(response);
                        } catch (Throwable e) {
                            throw new Exception(e);
                        }
                    } else {
                        srcFile = new File(FileManager.getAbsolutePath(path));
                    }

                    // The existence check applies to downloaded and local files alike.
                    if (!srcFile.exists() || !srcFile.isFile()) {
                        callback.paramsError("文件不存在");
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // The scan adds the file to the media store; when it completes, the
                        // scanner broadcast is sent with the resulting content URI.
                        MediaScannerConnection.scanFile(
                                activity,
                                new String[]{srcFile.getAbsolutePath()},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                    }
                                }
                        );
                    } else {
                        // Before KitKat, this path broadcasts ACTION_MEDIA_MOUNTED with the file's
                        // URI instead of calling scanFile.
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(srcFile)));
                    }
                    // success is sent as soon as the scan has been requested, before
                    // onScanCompleted runs.
                    callback.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                }
            }
        });
    }

    private void getStorageSize(CallbackWrapper callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            Pair<Long, Long> storage = DeviceHelper.getStoragePair();
            // first is the free space and second is the total, in whatever unit
            // DeviceHelper.getStoragePair returns.
            jsonObject.put("freeSize", storage.first);
            jsonObject.put("totalSize", storage.second);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(jsonObject);
    }

    /**
     * 将本地图片转为base64字符串
     *
     * @param params
     * @param callback
     */
    private void imageToBase64String(JSONArray params, final CallbackWrapper callback) {
        String path = params.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }

        // The existence check runs on the calling thread, so a missing file fails immediately;
        // only decoding and encoding go to the pool.
        final File imageFile = new File(FileManager.getAbsolutePath(path));
        if (!imageFile.exists() || !imageFile.isFile()) {
            callback.paramsError("图片不存在");
            return;
        }
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The image is always re-encoded as PNG, so a JPEG source also comes back as
                    // PNG data.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    // NO_WRAP leaves out line breaks, giving one continuous string.
                    String base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                    callback.success(base64);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                } finally {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
        });
    }

    /**
     * 将base64字符串转为本地图片
     *
     * @param params
     * @param callback
     */
    private void imageWithBase64String(JSONArray params, final CallbackWrapper callback) {

        final String content = params.optString(0);
        String path = params.optString(1);
        if (StrUtils.isEmpty(content) || StrUtils.isEmpty(path)) {
            callback.paramsError("path或content不能为空");
            return;
        }

        final File destFile = new File(FileManager.getAbsolutePath(path));
        // Parent folders are created before the job is queued, so the stream below can open the
        // file.
        IOUtils.createFolder(destFile.getParent());

        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                try {
                    // Only that exact PNG data-URI prefix is removed; any other header must be
                    // stripped by the caller, since the remaining text is decoded as plain Base64.
                    String base64Str = content.replace("data:image/png;base64,", "");
                    byte[] bytes = Base64.decode(base64Str, Base64.NO_WRAP);
                    fos = new FileOutputStream(destFile);
                    // The decoded bytes are written as-is, without checking that they form an
                    // image.
                    fos.write(bytes);
                    callback.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                } finally {
                    IOUtils.closeQuietly(fos);
                }
            }
        });
    }

    /**
     * 跳转应用详情设置
     *
     * @param callback
     */
    private void openPrefsSettings(CallbackWrapper callback) {
        try {
            // A package: URI opens the details page of this app itself.
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            callback.defError(e.toString());
        }
    }

    /**
     * 屏幕截屏
     *
     * @param params
     * @param callback
     */
    private void screenshot(final JSONArray params, final CallbackWrapper callback) {
        String path = params.optString(0);
        if (TextUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }

        // The optional second argument holds width, height and ratio; if it is absent or not an
        // object, all defaults apply.
        JSONObject config = params.optJSONObject(1);
        if (config == null) {
            config = new JSONObject();
        }

        Bitmap bitmap = null;
        Bitmap scaleBitmap = null;
        try {
            // Unlike the other handlers that touch views, this runs on the thread that called
            // onExecute, not through runOnUiThread.
            int mainW = webView.getView().getWidth();
            int mainH = webView.getView().getHeight();
            // The output size defaults to the view's own size, a 1:1 scale; ratio is the JPEG
            // quality from 0 to 100, default 80.
            int width = config.optInt("width", mainW);
            int height = config.optInt("height", mainH);
            int ratio = config.optInt("ratio", 80);

            File destFile = new File(FileManager.getAbsolutePath(path));
            IOUtils.createFolder(destFile.getParent());

            // The view is drawn at its on-screen size first and only then scaled to the requested
            // width and height, so a different aspect ratio stretches the image, for example
            // 1080x1920 drawn into 500x500.
            bitmap = Bitmap.createBitmap(mainW, mainH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            webView.getView().draw(canvas);

            scaleBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            try (FileOutputStream out = new FileOutputStream(destFile)) {
                scaleBitmap.compress(Bitmap.CompressFormat.JPEG, ratio, out);
            }

            // The reply echoes the path as passed in, not the absolute path it resolved to.
            callback.success(path);
        } catch (Exception e) {
            // Unlike the other handlers, this reports getMessage rather than toString, so the
            // exception class name is not included.
            callback.defError(e.getMessage());
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }

            if (scaleBitmap != null) {
                scaleBitmap.recycle();
            }
        }

    }

    private void removeMonitorScreenshot(CallbackWrapper callback) {
        // Unregisters but keeps the instance, so a later monitorScreenshot call reuses it.
        if (screenshotMgr != null) {
            screenshotMgr.unregister();
        }
        callback.success();
    }

    /**
     * 监听截图
     *
     * @param callback
     */
    private void monitorScreenshot(final CallbackWrapper callback) {
        if (screenshotMgr == null) {
            screenshotMgr = new ScreenshotMgr(activity);
        }
        // Each detected screenshot path is sent through this same callback with keep(true) set, so
        // one monitorScreenshot call can deliver many results.
        screenshotMgr.register(new ScreenshotMgr.Callback() {
            @Override
            public void onScreenshot(String path) {
                callback.keep(true).success(path);
            }
        });
    }

    /**
     * 打开pdf
     *
     * @param params
     * @param callback
     */
    private void openPdf(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        final File file = new File(FileManager.getAbsolutePath(path));
        if (!file.isFile() || !file.exists()) {
            callback.paramsError("文件不存在");
            return;
        }

        try {
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the chosen viewer open the file through the URI that
            // FileManager.getUriForFile produces.
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri fileUri = FileManager.getUriForFile(activity, file);
            target.setDataAndType(fileUri, "application/pdf");
            // A chooser is shown every time instead of a default viewer opening directly; its
            // title is "打开" followed by the file name.
            activity.startActivity(Intent.createChooser(target, "打开" + file.getName()));
            callback.success();
        } catch (Exception e) {
            callback.defError(e.toString());
        }
    }

    /**
     * 设置键盘的弹出方式
     *
     * @param params
     */
    private void setKeyboardModel(final JSONArray params, final CallbackWrapper callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 1 selects resize, where the window resizes to make room for the keyboard; any
                // other value, including the default 2, selects pan, where the window shifts
                // instead.
                int type = params.optInt(0, 2);
                if (type == 1) {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
                callback.success();
            }
        });
    }

    /**
     * 获取文件列表
     *
     * @param params
     * @param callback
     */
    private void getFileList(JSONArray params, final CallbackWrapper callback) {
        final String path = params.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        // The directory check runs before queuing, so a bad path fails synchronously.
        final File dir = new File(FileManager.getAbsolutePath(path));
        if (!dir.exists() || !dir.isDirectory()) {
            callback.paramsError("无效的path");
            return;
        }

        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = new JSONArray();
                // Only direct children are listed. A JSON error on one entry leaves that object
                // partial, but it is still added.
                for (File file : dir.listFiles()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("path", file.getAbsolutePath());
                        jsonObject.put("name", file.getName());
                        jsonObject.put("isFile", file.isFile());
                        jsonObject.put("isHidden", file.isHidden());
                        jsonObject.put("isDirectory", file.isDirectory());
                        jsonObject.put("lastModified", file.lastModified());
                        // length comes from IOUtils.getDirSize for every entry, so each directory
                        // reports the size that helper computes rather than File.length.
                        jsonObject.put("length", IOUtils.getDirSize(file.getAbsolutePath()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jsonArray.put(jsonObject);
                }
                // Entries stay in whatever order listFiles returns; nothing is sorted.
                callback.success(jsonArray);
            }
        });

    }

    private static final String key = "YOUR_KEY_HERE";

    /**
     * 获取应用id
     *
     * @param callback
     */
    private void getAppID(CallbackWrapper callback) {
        // Returns the package name, the same value getDeviceInfo reports as applicationId.
        callback.success(activity.getPackageName());
    }

    /**
     * HMacSha256摘要计算
     *
     * @param params
     * @param callback
     */
    private void digestStringWithHMACSha256(JSONArray params, final CallbackWrapper callback) {
        final String secret = params.optString(0);
        final String content = params.optString(1);

        if (StrUtils.isEmpty(secret) || StrUtils.isEmpty(content)) {
            callback.paramsError("secret或content不能为空");
            return;
        }

        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // getBytes uses the platform default charset for both key and message; on
                    // Android that is UTF-8.
                    SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(signingKey);
                    byte[] rawHmac = mac.doFinal(content.getBytes());
                    StringBuilder stringBuilder = new StringBuilder();
                    // Each byte becomes two hex digits: & 0xFF turns signed -1 into 255, giving
                    // "ff", and 10 gives "a", which is padded to "0a". The 32-byte SHA-256 MAC
                    // therefore becomes 64 characters.
                    for (byte b : rawHmac) {
                        String hex = Integer.toHexString(b & 0xFF);
                        if (hex.length() == 1) {
                            stringBuilder.append('0');
                        }
                        stringBuilder.append(hex);
                    }
                    // Upper-casing turns, for example, "0aff" into "0AFF".
                    String result = stringBuilder.toString().toUpperCase();
                    callback.success(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                }
            }
        });
    }

    /**
     * RSA字符串加解密
     *
     * @param params
     * @param callback
     * @param isEncrypt
     */
    private void encryptAndDecryptStringWithRSA(JSONArray params, final CallbackWrapper callback, final boolean isEncrypt) {
        // This local key is the caller's RSA key string and hides the static field of the same
        // name inside this method.
        final String key = params.optString(0);
        final String content = params.optString(1);

        if (StrUtils.isEmpty(key) || StrUtils.isEmpty(content)) {
            callback.paramsError("key或content不能为空");
            return;
        }

        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The key format and padding are whatever RSAHelper expects; results and
                    // errors are reported from the pool thread.
                    String value = isEncrypt ? RSAHelper.encrypt(content, key) : RSAHelper.decrypt(content, key);
                    callback.success(value);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                }
            }
        });

    }

    /**
     * AES加解密文件
     *
     * @param params
     * @param callback
     * @param isEncrypt
     */
    private void encryptAndDecryptFile(JSONArray params, final CallbackWrapper callback, final boolean isEncrypt) {
        String srcFilePath = params.optString(0);
        String destFilePath = params.optString(1);
        if (StrUtils.isEmpty(srcFilePath) || StrUtils.isEmpty(destFilePath)) {
            callback.paramsError("srcFile或destFile不能为空");
            return;
        }

        // Argument checks and folder creation run on the calling thread, so bad paths fail
        // synchronously; only the AES work goes to the pool.
        final File srcFile = new File(FileManager.getAbsolutePath(srcFilePath));
        if (!srcFile.exists() || !srcFile.isFile()) {
            callback.paramsError("srcFile不存在");
            return;
        }
        final File destFile = new File(FileManager.getAbsolutePath(destFilePath));
        IOUtils.createFolder(destFile.getParent());

        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isEncrypt) {
                        // The AES key and mode are handled entirely inside AESHelper; this method
                        // only chooses the direction.
                        AESHelper.encryptFile(srcFile, destFile);
                    } else {
                        AESHelper.decryptFile(srcFile, destFile);
                    }
                    callback.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                }
            }
        });
    }

    /**
     * 获取设备屏幕分辨率
     *
     * @param callback
     */
    private void getDeviceScreenResolution(CallbackWrapper callback) {
        // init fills the static RealScreenSize.region from the activity, so it has to run before
        // region is read.
        RealScreenSize.init(activity);
        Point point = RealScreenSize.region;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("width", point.x);
            jsonObject.put("height", point.y);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(jsonObject);
    }

    /**
     * 获取App版本号
     *
     * @param callback
     */
    private void getAppVersion(CallbackWrapper callback) {
        String versionName = SystemHelper.getVersionName(activity);
        // A null or empty version name from SystemHelper is reported as an error.
        if (TextUtils.isEmpty(versionName)) {
            callback.defError("无版本号");
            return;
        }
        callback.success(versionName);
    }

    /**
     * 获取剪切板的内容
     *
     * @param callback
     */
    private void getTextOfClipboard(CallbackWrapper callback) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                // Reads the last item of the primary clip, not the first; an item without text,
                // such as a URI, gives empty text and falls through to the error.
                ClipData.Item item = clipData.getItemAt(clipData.getItemCount() - 1);
                if (item != null) {
                    CharSequence text = item.getText();
                    if (!TextUtils.isEmpty(text)) {
                        callback.success(text.toString());
                        return;
                    }
                }
            }
        }
        // One error message covers every failure path: no manager, no clip, or no text.
        callback.defError("获取剪切板内容失败");
    }

    /**
     * 保存内容到剪切板
     *
     * @param params
     * @param callback
     */
    private void saveTextToClipboard(JSONArray params, CallbackWrapper callback) {
        // The "" default makes a missing argument fail the empty check below.
        String content = params.optString(0, "");
        if (StrUtils.isEmpty(content)) {
            callback.paramsError("text不能为空");
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The text is used both as the clip label and as its content.
            ClipData clipData = ClipData.newPlainText(content, content);
            clipboard.setPrimaryClip(clipData);
            callback.success();
        } else {
            callback.defError("复制失败");
        }
    }

    /**
     * 在系统浏览器中打开Url
     *
     * @param params
     * @param callback
     */
    private void openUrlInBrowser(JSONArray params, CallbackWrapper callback) {
        String url = params.optString(0, "");
        if (StrUtils.isEmpty(url)) {
            callback.paramsError("url不能为空");
            return;
        }
        try {
            // Uri.parse does not validate the string, so a malformed URL surfaces only when no
            // activity can handle it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            // Any exception from parsing or starting the activity is reported with the same
            // no-browser message.
            callback.defError("未安装浏览器");
        }
    }
}
