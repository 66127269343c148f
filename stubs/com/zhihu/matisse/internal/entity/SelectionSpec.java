/*
 * Stand-in for the Matisse image picker library (com.zhihu.matisse, used here as the app's fork;
 * no registry serves it): only the members the app calls.
 */
package com.zhihu.matisse.internal.entity;

import android.content.pm.ActivityInfo;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.ImageEngine;

import java.util.Set;

import me.alnerix.imaging.EditConfig;

/** The picker options of the current pick, shared by its screens. */
public final class SelectionSpec {

    private static final SelectionSpec INSTANCE = new SelectionSpec();

    public Set<MimeType> mimeTypeSet;
    public int themeId;
    public boolean showSingleMediaType;
    public boolean autoHideToolbarOnSingleTap;
    public boolean capture;
    public boolean countable;
    public int spanCount;
    public int maxSelectable;
    public float thumbnailScale;
    public int orientation;
    public EditConfig editConfig;
    public ImageEngine imageEngine;
    /** False until a SelectionCreator has set the options (e.g. after the process was restarted). */
    public boolean hasInited;

    private SelectionSpec() {
    }

    public static SelectionSpec getInstance() {
        return INSTANCE;
    }

    /** The options back at their defaults, marked as set. */
    public static SelectionSpec getCleanInstance() {
        SelectionSpec spec = INSTANCE;
        spec.mimeTypeSet = MimeType.ofImage(false);
        spec.themeId = 0;
        spec.showSingleMediaType = false;
        spec.autoHideToolbarOnSingleTap = false;
        spec.capture = false;
        spec.countable = false;
        spec.spanCount = 3;
        spec.maxSelectable = 1;
        spec.thumbnailScale = 0.5f;
        spec.orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        spec.editConfig = new EditConfig();
        spec.imageEngine = null;
        spec.hasInited = true;
        return spec;
    }
}
