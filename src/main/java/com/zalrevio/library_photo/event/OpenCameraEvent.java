package com.zalrevio.library_photo.event;

/** openCamera's outcome: the path of the photo or video. */
public class OpenCameraEvent extends BaseEvent<String> {
}
