/*
 * Stand-in for OkGo 3's com.lzy.okgo.callback.FileCallback (OkGo is not served by any registry).
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.convert.FileConvert;

import java.io.File;

/**
 * Saves the response body as destFileDir/destFileName (a null name is taken from the response
 * or the url) and reports download progress on the main thread.
 */
public abstract class FileCallback extends AbsCallback<File> {

    private final FileConvert convert;

    public FileCallback(String destFileDir, String destFileName) {
        convert = new FileConvert(destFileDir, destFileName);
        convert.setCallback(this);
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        return convert.convertResponse(response);
    }
}
