/*
 * Stand-in for the Matisse image picker library (com.zhihu.matisse, used here as the app's fork;
 * no registry serves it): only the members the app calls.
 */
package com.zhihu.matisse;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.util.Set;

import me.alnerix.imaging.EditConfig;

/** Fills the shared SelectionSpec that MatisseActivity and the preview screens read. */
public final class SelectionCreator {

    private final SelectionSpec spec;

    SelectionCreator() {
        spec = SelectionSpec.getCleanInstance();
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        spec.mimeTypeSet = mimeTypes;
        return this;
    }

    public SelectionCreator theme(int themeId) {
        spec.themeId = themeId;
        return this;
    }

    /** Only one kind is ever listed here (images), so this is kept as given. */
    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        spec.showSingleMediaType = showSingleMediaType;
        return this;
    }

    /** A single tap on a previewed image hides / shows the bars. */
    public SelectionCreator autoHideToolbarOnSingleTap(boolean enable) {
        spec.autoHideToolbarOnSingleTap = enable;
        return this;
    }

    /** The stand-in's grid has no camera cell; the app turns it off anyway. */
    public SelectionCreator capture(boolean enable) {
        spec.capture = enable;
        return this;
    }

    /** Selected cells show their order number instead of a check mark. */
    public SelectionCreator countable(boolean countable) {
        spec.countable = countable;
        return this;
    }

    public SelectionCreator spanCount(int spanCount) {
        spec.spanCount = Math.max(1, spanCount);
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        spec.maxSelectable = Math.max(1, maxSelectable);
        return this;
    }

    /** Thumbnails load at this part of the cell size. */
    public SelectionCreator thumbnailScale(float scale) {
        spec.thumbnailScale = scale;
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        spec.orientation = orientation;
        return this;
    }

    /** How the preview's edit button opens the image editor. */
    public SelectionCreator editConfig(EditConfig editConfig) {
        spec.editConfig = editConfig;
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        spec.imageEngine = imageEngine;
        return this;
    }
}
