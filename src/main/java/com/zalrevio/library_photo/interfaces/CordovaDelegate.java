/*
 * Hooks the host supplies so the picker can launch an activity for a result and turn a path string
 * into a Uri.
 */
package com.zalrevio.library_photo.interfaces;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

public interface CordovaDelegate {

    void startActivityForResultImpl(@RequiresPermission Intent intent, int requestCode);

    Uri parse(@NonNull String path);

}
