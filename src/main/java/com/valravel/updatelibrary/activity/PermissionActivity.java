/*
 * Asks for permission to write to external storage as soon as the screen opens and hands the
 * result to a listener held in a static field. The update type in VersionUpdate.mUpdateType
 * decides which value goes back to the listener. Register the listener with
 * setOnPermissionsResultListener before this screen starts. If the listener is null, the call
 * throws, the catch prints the error and the screen closes.
 */
package com.valravel.updatelibrary.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.valravel.updatelibrary.R;
import com.valravel.updatelibrary.VersionUpdate;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Static, so every instance shares whichever listener was set last, and it lives apart from
     * any one screen instance.
     */
    private static OnPermissionsResultListener mPermissionsResultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        try {
            // Request code 110 is the value onRequestPermissionsResult checks for. If the request
            // throws, the error is printed and the screen stays open.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are passed to the superclass only and leave the
        // screen open.
        if (requestCode == 110) {
            try {
                // Only the first entry is read; an empty result array, as when the request is
                // interrupted, throws and the catch below closes the screen.
                if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Only NORMAL_UPDATE and FORCE_UPDATE notify the listener; any other value just
                        // finishes silently.
                        switch (VersionUpdate.mUpdateType) {

                            case VersionUpdate.NORMAL_UPDATE:
                                mPermissionsResultListener.grantPermissions(VersionUpdate.NORMAL_UPDATE);
                                break;

                            case VersionUpdate.FORCE_UPDATE:
                                mPermissionsResultListener.grantPermissions(VersionUpdate.FORCE_UPDATE);
                                break;

                        }
                        // The screen closes whether or not the listener was called.
                        finish();

                    } else {
                        switch (VersionUpdate.mUpdateType) {

                            case VersionUpdate.NORMAL_UPDATE:
                                mPermissionsResultListener.denyPermissions(VersionUpdate.NORMAL_UPDATE);
                                break;

                            case VersionUpdate.FORCE_UPDATE:
                                mPermissionsResultListener.denyPermissions(VersionUpdate.FORCE_UPDATE);
                                break;

                        }
                        finish();

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    /**
     * 权限结果回调接口
     */
    public interface OnPermissionsResultListener {
        /**
         * updateType is the VersionUpdate type the permission was granted for.
         */
        void grantPermissions(int updateType);

        /**
         * updateType is the VersionUpdate type the permission was denied for.
         */
        void denyPermissions(int updateType);
    }

    /**
     * Replaces any listener set before, for every instance.
     */
    public static void setOnPermissionsResultListener(OnPermissionsResultListener mPermissionsResultListener){
        PermissionActivity.mPermissionsResultListener = mPermissionsResultListener;
    }

}
