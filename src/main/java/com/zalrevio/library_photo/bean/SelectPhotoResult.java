package com.zalrevio.library_photo.bean;

/**
 * One destination of openAlbum: code 0 with the path the picked image was copied to, or an error
 * code with that path and the reason.
 */
public class SelectPhotoResult {

    private int code;

    private String path;

    private String message;

    public static SelectPhotoResult success(String path) {
        return error(0, path, null);
    }

    public static SelectPhotoResult error(int code, String path, String message) {
        SelectPhotoResult result = new SelectPhotoResult();
        result.code = code;
        result.path = path;
        result.message = message;
        return result;
    }
}
