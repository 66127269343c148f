package com.zalrevio.library_photo.interfaces;

/**
 * Answer of the processing and info calls; exactly one of the three is called, on the thread
 * that did the work.
 */
public interface OnResultCallback<T> {

    void onResult(T result);

    void onError(int code, String message);

    void onCancel();
}
