/*
 * Implements the picker's ImageEngine with Glide. Thumbnails are square, center-cropped and show a
 * placeholder. Full images are fitted and loaded at high priority, and animated GIFs go through
 * Glide's GIF decoding. Every request is keyed by getSignature, so a file rewritten in place gets
 * a fresh cache entry once its modification time changes.
 */
package com.zalrevio.library_photo.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.zhihu.matisse.engine.ImageEngine;

import java.io.File;
import java.util.Locale;

/**
 * Loading image engine implemented by Glide
 */
public class GlideEngine implements ImageEngine {

    /**
     * Cache key: for an existing local file it is the absolute path plus its modification time,
     * e.g. "/x/a.jpg_1234", so rotating or compressing the file makes old cached results miss;
     * otherwise it is the URI string, which stays the same for the same URI.
     */
    private String getSignature(Context context, Uri uri) {
        String path = FileHelper.getPath(context, uri);
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                return String.format(Locale.CHINA, "%s_%d", file.getAbsolutePath(), file.lastModified());
            }
        }
        return uri.toString();
    }

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // override(resize, resize) asks for a square result, and centerCrop fills it by trimming
        // the longer side.
        Glide.with(context)
                .load(uri)
                .signature(new StringSignature(getSignature(context, uri)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(placeholder)
                .override(resize, resize)
                .centerCrop()
                .into(imageView);
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // Built exactly like loadThumbnail; no GIF-specific option is set on this request.
        Glide.with(context)
                .load(uri)
                .signature(new StringSignature(getSignature(context, uri)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(placeholder)
                .override(resize, resize)
                .centerCrop()
                .into(imageView);
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // fitCenter keeps the whole picture inside resizeX by resizeY, and HIGH priority puts this
        // load ahead of normal-priority requests such as thumbnails.
        Glide.with(context)
                .load(uri)
                .signature(new StringSignature(getSignature(context, uri)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(resizeX, resizeY)
                .priority(Priority.HIGH)
                .fitCenter()
                .into(imageView);
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // asGif makes Glide decode the source as an animated GIF; unlike loadImage, no fitCenter
        // is applied.
        Glide.with(context)
                .load(uri)
                .asGif()
                .signature(new StringSignature(getSignature(context, uri)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(resizeX, resizeY)
                .priority(Priority.HIGH)
                .into(imageView);
    }

    @Override
    public boolean supportAnimatedGif() {
        // Returning true tells the picker that loadGifImage can play animations.
        return true;
    }

}
