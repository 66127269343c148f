/*
 * Runs one blocking OkHttp GET on its own thread and streams the body into a sibling file with a
 * ".tmp" suffix. The target is replaced only after the whole body is written. Every result reaches
 * the Callback through Handler posts to the main looper, so events arrive in posting order:
 * before, progress, then either the final progress and after, or error. The OkHttpClient is
 * static, so all instances share its connection pool and timeouts. Start it with start(); calling
 * run() directly would do the network call on the caller's thread.
 */
package com.valravel.updatelibrary.download;

import android.os.Handler;
import android.os.Looper;

import com.valravel.updatelibrary.nozzle.Callback;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one url into a file. Every Callback event is delivered on the main thread: progress
 * in whole percent (0 first, then each change, 100 with isComplete true once the file is in
 * place), then afterDownload with the file; errorDownload instead on any failure.
 */
public class DownloadThreadImpl extends Thread {

    /**
     * 15 seconds to connect and 30 seconds for each read. No overall call timeout is set, so a
     * slow but steady download keeps going.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final String url;
    private final File target;
    private final Callback callback;
    /**
     * Bound to the main looper, so callbacks may touch views whatever thread posts them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    DownloadThreadImpl(String url, File target, Callback callback) {
        super("FileDownload");
        this.url = url;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public void run() {
        postBefore();
        // Progress 0 is posted before connecting, so a listener can show the start while the
        // request is still waiting.
        postProgress(0f, false);
        // Writing to the temp file keeps an existing file at target intact until the new body has
        // been fully received. On failure, only the temp file is deleted.
        File temp = new File(target.getPath() + ".tmp");
        Response response = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            File dir = target.getParentFile();
            // Creates the missing parent directories. A false result from mkdirs counts only when
            // the directory is still absent.
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            response = CLIENT.newCall(new Request.Builder().url(url).build()).execute();
            ResponseBody body = response.body();
            // A non-2xx status or a missing body becomes an IOException and goes to the catch
            // block.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // contentLength is -1 when the server sends no length. The total > 0 check then skips
            // every percent post, so only 0 and 100 are reported.
            long total = body.contentLength();
            in = body.byteStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8 * 1024];
            long done = 0;
            int lastPercent = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                done += len;
                if (total > 0) {
                    // Multiplying before dividing keeps the fraction. For example, 3,000,000 of
                    // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. The long type keeps
                    // done * 100 from overflowing.
                    int percent = (int) (done * 100 / total);
                    // A post happens only when the whole percent rises, so there are at most 99
                    // posts. 100 is held back until the file has been renamed.
                    if (percent > lastPercent && percent < 100) {
                        lastPercent = percent;
                        postProgress(percent, false);
                    }
                }
            }
            out.flush();
            // The stream is closed before the delete and rename so the file handle is released.
            // Setting out to null keeps finally from closing it a second time.
            out.close();
            out = null;
            // An existing target is deleted first, because renameTo can fail when the destination
            // exists.
            if (target.exists() && !target.delete()) {
                throw new IOException("cannot replace " + target);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("cannot rename " + temp + " to " + target);
            }
            postProgress(100f, true);
            postAfter();
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partly written temp file.
            temp.delete();
            postError();
        } finally {
            // Runs on both success and failure, releasing the streams and the response.
            closeQuietly(out);
            closeQuietly(in);
            if (response != null) {
                response.close();
            }
        }
    }

    private void postBefore() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callback may be null, so every post checks it before calling.
                if (callback != null) {
                    callback.beforeDownload(DownloadThreadImpl.this);
                }
            }
        });
    }

    private void postProgress(final float percent, final boolean isComplete) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.updateDownload(DownloadThreadImpl.this, percent, isComplete);
                }
            }
        });
    }

    private void postAfter() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.afterDownload(DownloadThreadImpl.this, target);
                }
            }
        });
    }

    private void postError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.errorDownload(DownloadThreadImpl.this);
                }
            }
        });
    }

    /**
     * Close errors are dropped because the outcome has already been posted.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
