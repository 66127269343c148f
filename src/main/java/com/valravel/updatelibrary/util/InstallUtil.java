package com.valravel.updatelibrary.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class InstallUtil {

    /**
     * Suffix of the FileProvider authority: the app's one provider, declared in the manifest as
     * "<package>.FileProvider" with paths covering the download directory.
     */
    private static final String AUTHORITY_SUFFIX = ".FileProvider";

    private static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * Hands the apk to the system package installer. From API 24 the file goes out as a content
     * Uri with a read grant, since file:// Uris may not leave the app.
     */
    public static void installApk(Context context, File apkFile) {
        if (context == null || apkFile == null || !apkFile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + AUTHORITY_SUFFIX, apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, APK_MIME);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
