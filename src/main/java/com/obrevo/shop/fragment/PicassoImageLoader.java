package com.obrevo.shop.fragment;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.youth.banner.loader.ImageLoader;

/**
 * Loads the banner images with Picasso. Path must be a String, or the cast throws.
 */
class PicassoImageLoader extends ImageLoader {
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        Picasso.get().load((String) path).into(imageView);
    }
}
