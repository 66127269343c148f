/*
 * Stand-in for the Matisse image picker library (com.zhihu.matisse, used here as the app's fork;
 * no registry serves it): only the members the app calls.
 */
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

/** Kinds of media the album lists. */
public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    BMP("image/x-ms-bmp"),
    WEBP("image/webp"),
    GIF("image/gif");

    private final String mimeTypeName;

    MimeType(String mimeTypeName) {
        this.mimeTypeName = mimeTypeName;
    }

    /** The MIME type name, as the media store keeps it. */
    @Override
    public String toString() {
        return mimeTypeName;
    }

    /** The image kinds; stillOnly leaves GIF out (the app edits and copies plain images). */
    public static Set<MimeType> ofImage(boolean stillOnly) {
        return stillOnly ? EnumSet.of(JPEG, PNG, BMP, WEBP) : EnumSet.of(JPEG, PNG, BMP, WEBP, GIF);
    }
}
