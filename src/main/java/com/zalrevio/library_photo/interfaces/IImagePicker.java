/*
 * Contract for a media picker: camera capture, album selection, image and video inspection,
 * processing into files, and image editing, plus activity lifecycle hooks the host has to relay.
 */
package com.zalrevio.library_photo.interfaces;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalrevio.library_photo.bean.ImageInfo;
import com.zalrevio.library_photo.bean.VideoInfo;
import com.zalrevio.library_photo.option.EditImageOption;
import com.zalrevio.library_photo.option.GetVideoInfoOption;
import com.zalrevio.library_photo.option.ImageProcessOption;
import com.zalrevio.library_photo.option.OpenAlbumOption;
import com.zalrevio.library_photo.option.OpenCameraOption;
import com.zalrevio.library_photo.option.VideoProcessOption;

import java.io.File;
import java.util.ArrayList;

/**
 * Picker operations; results arrive asynchronously as EventBus events or through OnResultCallback, and
 * onActivityResult must be forwarded for camera and album flows to finish.
 */
public interface IImagePicker {

    /**
     * Both the path and the option are required and must be non-null.
     */
    void openCamera(@NonNull String path, @NonNull OpenCameraOption option);

    /**
     * Takes a list of paths rather than one, unlike openCamera.
     */
    void openAlbum(@NonNull ArrayList<String> paths, @NonNull OpenAlbumOption option);

    /**
     * Reads details of the image at srcPath and delivers an ImageInfo through the callback rather
     * than returning it.
     */
    void getImageInfo(@NonNull String srcPath, @NonNull OnResultCallback<ImageInfo> callback);

    void getVideoInfo(@NonNull String srcPath, @NonNull GetVideoInfoOption option, @NonNull OnResultCallback<VideoInfo> callback);

    /**
     * The processed result is delivered as a File through the callback.
     */
    void imageProcess(@NonNull String path, @NonNull ImageProcessOption option, @NonNull OnResultCallback<File> callback);

    /**
     * Like imageProcess, the resulting File is delivered through the callback.
     */
    void videoProcess(@NonNull String path, @NonNull VideoProcessOption option, @NonNull OnResultCallback<File> callback);

    /**
     * Takes no callback, so any result has to reach the caller by the other channel named above.
     */
    void editImage(@NonNull EditImageOption option);

    void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent);

    /**
     * Counterpart of onSaveInstanceState; receives the Bundle that call filled.
     */
    void onRestoreInstanceState(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void destroy();

}
