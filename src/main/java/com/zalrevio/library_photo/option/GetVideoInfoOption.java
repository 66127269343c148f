package com.zalrevio.library_photo.option;

/** getVideoInfo options: where to save the first frame as JPEG (none when empty). */
public class GetVideoInfoOption {

    private String firstFramePath;

    public String getFirstFramePath() {
        return firstFramePath;
    }
}
