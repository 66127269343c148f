package com.valravel.updatelibrary.download;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.valravel.updatelibrary.nozzle.Callback;

import java.io.File;

/**
 * Builds the thread that downloads one file of the given type into the public Download
 * directory of shared storage (the caller holds WRITE_EXTERNAL_STORAGE).
 */
public class FileDownloadBuilder {

    public enum File_Type {
        APK(".apk");

        private final String suffix;

        File_Type(String suffix) {
            this.suffix = suffix;
        }
    }

    private final File_Type fileType;
    private String url;
    private String fileName;
    private Callback callback;

    public FileDownloadBuilder(File_Type fileType) {
        this.fileType = fileType;
    }

    public FileDownloadBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Name of the saved file without the type's suffix; by default the last segment of the url.
     */
    public FileDownloadBuilder setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public FileDownloadBuilder setDownloadCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public DownloadThreadImpl create() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new DownloadThreadImpl(url, new File(dir, targetName()), callback);
    }

    private String targetName() {
        String name = fileName;
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(url)) {
            name = Uri.parse(url).getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "update";
        }
        // Keeps the name a single path segment.
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        return name.toLowerCase().endsWith(fileType.suffix) ? name : name + fileType.suffix;
    }
}
