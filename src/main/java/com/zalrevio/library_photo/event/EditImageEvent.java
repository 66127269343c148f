package com.zalrevio.library_photo.event;

import com.zalrevio.library_photo.bean.EditImageResult;

import java.util.List;

/** editImage's outcome: one entry per path group. */
public class EditImageEvent extends BaseEvent<List<EditImageResult>> {
}
