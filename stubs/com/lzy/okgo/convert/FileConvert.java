/*
 * Stand-in for OkGo 3's com.lzy.okgo.convert.FileConvert (OkGo is not served by any registry):
 * only the members this app calls.
 */
package com.lzy.okgo.convert;

import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

/**
 * Writes a response body to folder/fileName. A null folder means the public Download folder; a
 * null name comes from Content-Disposition, else the url's last path segment, else a made-up
 * name. An existing file of that name is replaced.
 */
public class FileConvert {

    private final String folder;
    private final String fileName;
    private Callback<File> callback;

    public FileConvert(String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
    }

    /** Progress is reported to callback.downloadProgress on the main thread. */
    public void setCallback(Callback<File> callback) {
        this.callback = callback;
    }

    public File convertResponse(okhttp3.Response response) throws Throwable {
        String url = response.request().url().toString();
        String destFolder = folder;
        if (TextUtils.isEmpty(destFolder)) {
            destFolder = Environment.getExternalStorageDirectory() + File.separator + "download";
        }
        String destName = fileName;
        if (TextUtils.isEmpty(destName)) {
            destName = netFileName(response, url);
        }
        File dir = new File(destFolder);
        IOUtils.createFolder(dir);
        File file = new File(dir, destName);
        IOUtils.delFileOrFolder(file);

        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("response has no body");
        }
        final Progress progress = new Progress();
        progress.totalSize = body.contentLength();

        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = body.byteStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long lastReport = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                progress.currentSize += len;
                long now = SystemClock.elapsedRealtime();
                boolean done = progress.totalSize > 0 && progress.currentSize >= progress.totalSize;
                if (done || now - lastReport >= Progress.REFRESH_TIME) {
                    lastReport = now;
                    report(progress);
                }
            }
            out.flush();
            // A body without a length ends with one report that knows the final size.
            if (progress.totalSize <= 0) {
                progress.totalSize = progress.currentSize;
                report(progress);
            }
            return file;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    private void report(Progress progress) {
        if (callback == null) {
            return;
        }
        // Each report carries only the byte counts, copied so a later read cannot change what the
        // main thread sees, unlike OkGo, whose progress updates also fill in fraction and speed.
        final Progress snapshot = new Progress();
        snapshot.currentSize = progress.currentSize;
        snapshot.totalSize = progress.totalSize;
        final Callback<File> target = callback;
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                target.downloadProgress(snapshot);
            }
        });
    }

    private static String netFileName(okhttp3.Response response, String url) {
        String name = null;
        String disposition = response.header("Content-Disposition");
        if (disposition != null) {
            Matcher matcher = Pattern.compile("filename\\*?=\\s*(?:UTF-8'')?\"?([^\";]+)\"?",
                    Pattern.CASE_INSENSITIVE).matcher(disposition);
            if (matcher.find()) {
                name = decode(matcher.group(1).trim());
            }
        }
        if (TextUtils.isEmpty(name)) {
            String path = response.request().url().encodedPath();
            int slash = path.lastIndexOf('/');
            name = decode(slash >= 0 ? path.substring(slash + 1) : path);
        }
        if (TextUtils.isEmpty(name)) {
            name = "unknownfile_" + System.currentTimeMillis();
        }
        // A name from the server must not climb out of the folder.
        return name.replace('/', '_').replace('\\', '_');
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
