/*
 * Stand-in for the youth Banner 1.4.x library (com.youth.banner, not served by any registry):
 * only the members this app calls.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Fills the banner's pages. Banner asks createImageView for one view per image, then
 * displayImage to load the image into it.
 */
public abstract class ImageLoader {

    /** Loads the image at path (whatever was put in the list given to Banner.setImages). */
    public abstract void displayImage(Context context, Object path, ImageView imageView);

    /** The view of one page: a plain ImageView; override to use another one. */
    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
