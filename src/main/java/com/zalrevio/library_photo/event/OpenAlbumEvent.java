package com.zalrevio.library_photo.event;

import com.zalrevio.library_photo.bean.SelectPhotoResult;

import java.util.List;

/** openAlbum's outcome: one entry per destination path that got an image. */
public class OpenAlbumEvent extends BaseEvent<List<SelectPhotoResult>> {
}
