package com.zalrevio.library_photo.bean;

/**
 * What getImageInfo answers: the EXIF date taken ("yyyy:MM:dd HH:mm:ss", null when the file has
 * none), the stored pixel size (EXIF rotation not applied) and the file length in bytes.
 */
public class ImageInfo {

    private String dateTime;

    private int width;

    private int height;

    private long size;

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
