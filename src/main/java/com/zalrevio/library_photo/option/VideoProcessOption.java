package com.zalrevio.library_photo.option;

/**
 * videoProcess options: ratio scales the frame size (and the bitrate), 1 keeps the size; values
 * outside (0, 1] read as 1. saveToAlbum adds the result to the gallery.
 */
public class VideoProcessOption {

    private float ratio = 1.0f;

    private boolean saveToAlbum = false;

    public float getRatio() {
        return ratio <= 0 || ratio > 1 ? 1.0f : ratio;
    }

    public boolean isSaveToAlbum() {
        return saveToAlbum;
    }
}
