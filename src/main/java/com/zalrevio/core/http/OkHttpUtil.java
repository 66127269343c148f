package com.zalrevio.core.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The core library's HTTP calls for the transfer plugins, on one shared OkHttpClient: GET and
 * form POST (blocking or on OkHttp's dispatcher), multipart file upload, writing a response body
 * to a file, and cancelling calls by tag. Form fields and headers come as maps whose values are
 * sent as their text; a null map sends none.
 */
public final class OkHttpUtil {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private OkHttpUtil() {
    }

    /** Told after each piece of a body written to its file: bytes so far and the body's length (-1 when unknown). */
    public interface DownloadProgress {
        void inProgress(int current, int total);
    }

    public static Response get(String url) throws IOException {
        return CLIENT.newCall(new Request.Builder().url(url).build()).execute();
    }

    public static Response post(String url, Map form, Map header) throws IOException {
        return CLIENT.newCall(formRequest(url, form, header)).execute();
    }

    public static void getAsync(String url, String tag, Callback callback) {
        CLIENT.newCall(new Request.Builder().url(url).tag(tag).build()).enqueue(callback);
    }

    public static void postAsync(String url, Map form, Map header, String tag, Callback callback) {
        CLIENT.newCall(formRequest(url, form, header).newBuilder().tag(tag).build()).enqueue(callback);
    }

    /** Multipart POST: the form fields, then the file under name with the given content type. */
    public static void postAsync(String url, String name, File file, String mime, Map form, Map header,
                                 String tag, Callback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (form != null) {
            for (Object key : form.keySet()) {
                body.addFormDataPart(String.valueOf(key), String.valueOf(form.get(key)));
            }
        }
        body.addFormDataPart(name, file.getName(), RequestBody.create(MediaType.parse(mime), file));
        Request.Builder request = new Request.Builder().url(url).post(body.build()).tag(tag);
        addHeaders(request, header);
        CLIENT.newCall(request.build()).enqueue(callback);
    }

    public static void postAsync(String url, String name, File file, String mime, Callback callback) {
        postAsync(url, name, file, mime, null, null, null, callback);
    }

    /** Cancels every queued or running call whose request carries tag. */
    public static void cancelCallWithTag(String tag) {
        for (Call call : CLIENT.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : CLIENT.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public static void handleDownloadFile(String path, Response response) throws IOException {
        handleDownloadFile(path, response, null);
    }

    /** Writes the response body to path (making its folders, replacing a file there) and closes the body. */
    public static void handleDownloadFile(String path, Response response, DownloadProgress progress)
            throws IOException {
        ResponseBody body = response.body();
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create folder " + parent);
            }
            int total = (int) body.contentLength();
            int current = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    if (progress != null) {
                        progress.inProgress(current, total);
                    }
                }
            }
            if (current == 0 && progress != null) {
                progress.inProgress(0, total);
            }
        } finally {
            body.close();
        }
    }

    private static Request formRequest(String url, Map form, Map header) {
        FormBody.Builder body = new FormBody.Builder();
        if (form != null) {
            for (Object key : form.keySet()) {
                body.add(String.valueOf(key), String.valueOf(form.get(key)));
            }
        }
        Request.Builder request = new Request.Builder().url(url).post(body.build());
        addHeaders(request, header);
        return request.build();
    }

    private static void addHeaders(Request.Builder request, Map header) {
        if (header != null) {
            for (Object key : header.keySet()) {
                request.addHeader(String.valueOf(key), String.valueOf(header.get(key)));
            }
        }
    }
}
