/*
 * Downloads or decodes an image from a page on a background thread and writes it to the public
 * Pictures folder. saveImage checks the url, shows the progress bar and runs download on an RxJava
 * io thread. It then hides the bar and shows a toast on the main thread. download picks the source
 * (inline base64 or an HTTP GET), chooses the extension from the MIME type, copies the bytes and
 * asks the media scanner to index the new file.
 */
package com.zalrevio.library_webview.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helpers of the in-app browser.
 */
public class WebUtils {

    /**
     * Saves the image a page shows (its http(s) url, or the data: url of an inline image) into the
     * public Pictures folder and tells the gallery about it. The progress bar shows while it
     * downloads; a toast tells the outcome.
     */
    public static void saveImage(final Activity activity, final ProgressBar progressBar, String imageUrl) {
        // An empty or null url stops here, before the progress bar is shown, so the bar never
        // needs hiding on this path.
        if (TextUtils.isEmpty(imageUrl)) {
            Toast.makeText(activity, "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // The callbacks run after the download finishes, and they show their toasts through the
        // application context rather than the activity.
        final Context context = activity.getApplicationContext();
        progressBar.setVisibility(View.VISIBLE);
        // subscribeOn moves the download onto the io scheduler, and observeOn brings the outcome
        // back to the main thread, where the progress bar may be touched. Any exception thrown by
        // download reaches the error consumer.
        Observable.just(imageUrl)
                .map(new Function<String, File>() {
                    @Override
                    public File apply(String url) throws Exception {
                        return download(context, url);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, "图片已保存到相册", Toast.LENGTH_SHORT).show();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, "图片保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private static File download(Context context, String imageUrl) throws IOException {
        // Any failure from here on ends in the error consumer's toast, including a folder that
        // cannot be made.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("无法创建目录 " + dir);
        }
        HttpURLConnection connection = null;
        InputStream in;
        String type;
        // An inline image carries its bytes after the first comma, and its MIME type sits between
        // "data:" (5 characters) and that comma.
        if (imageUrl.startsWith("data:")) {
            // data:image/png;base64,....
            int comma = imageUrl.indexOf(',');
            // For "data:image/png;base64,AAA" the comma is at index 21, so type is
            // "image/png;base64" and the file gets ".png".
            type = imageUrl.substring(5, Math.max(5, comma));
            in = new ByteArrayInputStream(Base64.decode(imageUrl.substring(comma + 1), Base64.DEFAULT));
        } else {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // Only status 200 is accepted, so a redirect or an error status fails the save.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // String.valueOf turns a missing content type into "null", which matches none of the
            // tests below and gives ".jpg".
            type = String.valueOf(connection.getContentType());
            in = connection.getInputStream();
        }
        // The tests run in the order png, gif, webp; anything else, such as "image/jpeg", is saved
        // as ".jpg".
        String ext = type.contains("png") ? ".png" : type.contains("gif") ? ".gif" : type.contains("webp") ? ".webp" : ".jpg";
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ext);
        // The resources close both the source and the file even when copying fails, and the
        // connection is disconnected only after its stream is closed.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Without this broadcast the gallery would not list the new file until its next scan.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file;
    }
}
