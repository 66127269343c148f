/*
 * Keeps a random device ID in two places: a private SharedPreferences file and a properties file
 * on external storage under Android/.mysoft_store. getDeviceId reads the preferences first and
 * falls back to the external file. Only when both are empty does it generate a new ID, writing it
 * to the file. The ID is then cached in the preferences, so an ID that survives only in the
 * external file is restored there.
 */
package com.zalrevio.core.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

public class DeviceIdentifier {

    /**
     * Names both the SharedPreferences file and the external properties file.
     */
    private static final String STORE_NAME = ".mysoft_store";

    private static final String DEVICE_ID = "device_id";

    /**
     * Writing empty strings to both stores makes the next getDeviceId generate a fresh ID,
     * provided storage permission is granted then.
     */
    public static void clearDeviceId(Context context) {
        saveDeviceIdToPrefs(context, "");
        saveDeviceIdToFile(context, "");
    }

    public static String getDeviceId(Context context) {
        // 首先尝试从 SharedPreferences 获取
        String deviceId = getDeviceIdFromPrefs(context);
        if (TextUtils.isEmpty(deviceId)) {
            // Without write permission the external file cannot be read or written, so an empty
            // string is returned and nothing is stored; a later call tries again once permission
            // is granted.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return "";
            } else {
                //尝试从外部储存获取
                deviceId = getDeviceIdFromFile(context);
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = generateDeviceId();
                    saveDeviceIdToFile(context, deviceId);
                }
                // Runs for both a recovered and a newly generated ID, so later calls are answered
                // from the preferences alone.
                saveDeviceIdToPrefs(context, deviceId);
            }
        }
        return deviceId;
    }

    /**
     * An upper-case random UUID: 36 characters, hex digits in groups of 8-4-4-4-12 separated by
     * hyphens.
     */
    public static String generateDeviceId() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    public static String getDeviceIdFromPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(DEVICE_ID, "");
    }

    public static void saveDeviceIdToPrefs(Context context, String deviceId) {
        SharedPreferences prefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(DEVICE_ID, deviceId).apply();
    }

    /**
     * Returns an empty string when permission is missing, storage is not mounted, the path is
     * absent or a directory, or the file has no device_id. Read errors are only logged, and the
     * lookup then runs on whatever was loaded.
     */
    public static String getDeviceIdFromFile(Context context) {
        String result = "";
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            String sdcardState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
                File sdDeviceDir = new File(Environment.getExternalStorageDirectory(), "Android");
                // Creates the Android directory if missing, even on this read path.
                sdDeviceDir.mkdirs();

                File sdFile = new File(sdDeviceDir, STORE_NAME);
                if (sdFile.exists() && sdFile.isFile()) {
                    Properties properties = new Properties();
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(sdFile);
                        properties.load(fileInputStream);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    result = properties.getProperty(DEVICE_ID, "");
                }
            }
        }
        return result;
    }

    /**
     * Stores nothing when permission is missing or external storage is not mounted; I/O errors are
     * only logged, so callers get no failure signal.
     */
    public static void saveDeviceIdToFile(Context context, String deviceId) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            String sdcardState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
                File sdDeviceDir = new File(Environment.getExternalStorageDirectory(), "Android");
                sdDeviceDir.mkdirs();

                File sdFile = new File(sdDeviceDir, STORE_NAME);
                try {
                    // A directory at the file's path would block creating the file, so it is
                    // removed first; File.delete only succeeds on an empty directory.
                    if (sdFile.exists() && sdFile.isDirectory()) {
                        sdFile.delete();
                    }

                    if (!sdFile.exists()) {
                        sdFile.createNewFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Properties properties = new Properties();
                FileInputStream fileInputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    fileInputStream = new FileInputStream(sdFile);
                    properties.load(fileInputStream);
                    fileOutputStream = new FileOutputStream(sdFile);
                    properties.setProperty(DEVICE_ID, deviceId);
                    properties.store(fileOutputStream, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
