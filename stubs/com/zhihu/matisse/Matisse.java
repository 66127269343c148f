/*
 * Stand-in for the Matisse image picker library (com.zhihu.matisse, used here as the app's fork;
 * no registry serves it): only the members the app calls.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/** Entry of the picker: the options go to the shared SelectionSpec, the result comes back as paths. */
public final class Matisse {

    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";

    private Matisse() {
    }

    /** Starts a fresh set of options; the caller then starts MatisseActivity or the preview itself. */
    public static SelectionCreator from(Activity activity) {
        return new SelectionCreator();
    }

    /** The file paths the user picked in MatisseActivity, in the order they were picked. */
    public static List<String> obtainPathResult(Intent data) {
        return data.getStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH);
    }
}
