package com.zalrevio.plugin.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Pair;

import java.io.File;

/** Memory, storage and CPU facts of the device, in bytes where sizes. */
public class DeviceHelper {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};

    /** (available, total) RAM. */
    public static Pair<Long, Long> getMemoryPair(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return new Pair<>(info.availMem, info.totalMem);
    }

    /** (free, total) of the internal storage that holds the apps' data. */
    public static Pair<Long, Long> getStoragePair() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return new Pair<>(statFs.getAvailableBytes(), statFs.getTotalBytes());
    }

    /** The preferred ABI, e.g. arm64-v8a. */
    public static String getCpuType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS[0];
        }
        return Build.CPU_ABI;
    }

    /** Whether an su binary is installed. */
    public static boolean isRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
