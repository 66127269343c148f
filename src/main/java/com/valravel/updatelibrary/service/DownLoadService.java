/*
 * Each start command carries one url; running records the urls in progress, so a repeated url is
 * ignored until its download ends. download builds a FileDownloadBuilder thread with an apk file
 * name and a Callback. That Callback's after and error handlers run on the main thread, remove the
 * url and call stopIfIdle. lastStartId holds the newest start id, so stopSelf does nothing if a
 * newer start arrived in between.
 */
package com.valravel.updatelibrary.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.valravel.updatelibrary.download.DownloadThreadImpl;
import com.valravel.updatelibrary.download.FileDownloadBuilder;
import com.valravel.updatelibrary.nozzle.Callback;
import com.valravel.updatelibrary.util.InstallUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the apk named by the extras "downUrl" (its url) and "downName" (the version name,
 * used for the file name) in the background, then opens the system installer. It stops itself
 * once no download is left.
 */
public class DownLoadService extends Service {

    private static final String EXTRA_DOWN_URL = "downUrl";
    private static final String EXTRA_DOWN_NAME = "downName";

    /**
     * Urls being downloaded, so a second tap on "update" does not start the same download twice.
     */
    private final Set<String> running = new HashSet<>();
    /**
     * The newest startId. stopSelf(int) stops the service only if that id is still the most recent
     * start.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A null intent or a missing url leaves nothing to start, so the service stops if no
        // download is running.
        String url = intent == null ? null : intent.getStringExtra(EXTRA_DOWN_URL);
        if (TextUtils.isEmpty(url)) {
            stopIfIdle();
            // START_NOT_STICKY: the system does not restart the service after killing it.
            return START_NOT_STICKY;
        }
        // add returns false for a url already in the set, so a duplicate start leaves the running
        // download alone.
        if (running.add(url)) {
            download(url, intent.getStringExtra(EXTRA_DOWN_NAME));
        }
        return START_NOT_STICKY;
    }

    private void download(final String url, String name) {
        FileDownloadBuilder builder = new FileDownloadBuilder(FileDownloadBuilder.File_Type.APK)
                .setUrl(url)
                .setDownloadCallback(new Callback() {
                    @Override
                    public void beforeDownload(DownloadThreadImpl threadImpl) {
                    }

                    @Override
                    public void updateDownload(DownloadThreadImpl threadImpl, float progress, boolean isComplete) {
                    }

                    @Override
                    public void afterDownload(DownloadThreadImpl threadImpl, File file) {
                        // DownloadThreadImpl posts this callback to the main looper, the same
                        // thread as onStartCommand, so the HashSet is touched from one thread
                        // only.
                        running.remove(url);
                        InstallUtil.installApk(DownLoadService.this, file);
                        stopIfIdle();
                    }

                    @Override
                    public void errorDownload(DownloadThreadImpl threadImpl) {
                        running.remove(url);
                        Toast.makeText(DownLoadService.this, "下载失败", Toast.LENGTH_SHORT).show();
                        stopIfIdle();
                    }
                });
        if (!TextUtils.isEmpty(name)) {
            // For example, package "com.example.app" and name "2.1" give "com.example.app_2.1",
            // and the builder appends ".apk". Without a name, the builder falls back to the url's
            // last path segment.
            builder.setFileName(getPackageName() + "_" + name);
        }
        builder.create().start();
    }

    private void stopIfIdle() {
        if (running.isEmpty()) {
            // Passing lastStartId means a start that arrived after the last finished download
            // keeps the service alive.
            stopSelf(lastStartId);
        }
    }
}
