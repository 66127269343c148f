/*
 * Shows one image page with a bottom toolbar that holds either a description or a change-picture
 * button. Tapping the button opens a dialog built from the global toolbar options. The chosen
 * source (camera or gallery) is checked for runtime permission and then launched. The result comes
 * back through onActivityResult, which rewrites the picked file upright using its EXIF
 * orientation, announces the swap by local broadcast, shows the new bitmap and points the media
 * object at the new file. startCamer stores cameraFile, and the camera branch of onActivityResult
 * reads it back; failures go out as local error broadcasts with numeric codes.
 */
package com.zalrevio.plugin.imagebrowser;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ExifHelper;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ToolbarImageFragment extends ImageFragment {


    /**
     * Requested with code 101 when the camera option is chosen; onRequestPermissionsResult resumes
     * with startCamer on grant.
     */
    private static String[] PERMISSIONS_CAMERA = {
            android.Manifest.permission.CAMERA,
    };
    /**
     * Requested with code 102 before opening the gallery picker; a grant resumes with
     * startSelectPic.
     */
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Target file of the last camera launch. It lives only in memory, and onActivityResult reads
     * it to find the captured image.
     */
    private File cameraFile;

    private TextView mChangeImg;
    private View mToolbarRela;
    /**
     * Activity request codes. onActivityResult maps REQUEST_CAMER to changeMode 1 and REQUEST_PIC
     * to changeMode 2, the same numbers used in the toolbar change options.
     */
    private int REQUEST_PIC = 1;
    private int REQUEST_CAMER = 2;


    /**
     * Builds the page from the shared base bundle and adds the save-on-long-press flag, read from
     * the global params when the fragment is created.
     */
    public static ToolbarImageFragment create(MImageBrowser.MediaObj model, final int position, final int allSize) {
        ToolbarImageFragment fragment = new ToolbarImageFragment();
        Bundle args = BaseLoadImageFragment.getBundle(model, position, allSize);
        args.putBoolean(PARAM_SAVE_ON_LONG_PRESS, GlobalImageBrowserParams.getInstance().isSaveOnLongPress());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A non-empty description always hides the change button, because its check runs after the
     * showChange check. The toolbar is pinned to the parent's bottom at full width, and listeners
     * are bound only after mChangeImg has been found.
     */
    @Override
    protected void onAttachView(LayoutInflater inflater, RelativeLayout parent, Bundle savedInstanceState) {
        L.i(TAG, "onAttachView() called with: inflater = [" + inflater + "], savedInstanceState = [" + savedInstanceState + "]");
        // Inflated with a null root, so its layout params must be set by hand before it is added
        // to the parent.
        mToolbarRela = inflater.inflate(ResourceUtils.layout("imagebrowser_item_toolbar"), null);
        mChangeImg = mToolbarRela.findViewById(ResourceUtils.id("tv_change_pic"));

        TextView textView = mToolbarRela.findViewById(ResourceUtils.id("tv_description"));
        if(!TextUtils.isEmpty(mMediaObj.getDescription())) {
            textView.setText(mMediaObj.getDescription());
        }
        if (GlobalImageBrowserParams.getInstance().getToolbarParams() != null) {
            if (!GlobalImageBrowserParams.getInstance().getToolbarParams().showChange()) {
                mChangeImg.setVisibility(View.GONE);
            }
        }
        if(!TextUtils.isEmpty(mMediaObj.getDescription())) {
            textView.setVisibility(View.VISIBLE);
            mChangeImg.setVisibility(View.GONE);
        }
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mToolbarRela.setLayoutParams(relParams);

        parent.addView(mToolbarRela);

        registerEvent();
    }

    private void registerEvent() {
        mChangeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangePictureClick();
            }
        });
    }

    /**
     * Ignores the passed object and uses the inherited saveImg for the current page.
     */
    @Override
    protected void onSaveImpl(MImageBrowser.MediaObj mediaObj) {
        saveImg();
    }


    /**
     * Returns quietly when there is no activity or no toolbar params. Option code 1 adds the
     * camera label and code 2 the gallery label; other codes add nothing. The tapped row reads
     * changeOption back by position: with options {2, 1}, row 0 reads 2 and opens the gallery.
     */
    private void onChangePictureClick() {
        if (mActivity == null) return;
        final GlobalImageBrowserParams.ToolbarParams params = GlobalImageBrowserParams.getInstance().getToolbarParams();
        if (params == null) return;

        final int[] changeOption = params.getChangeOptions();
        final List<String> list = new ArrayList<>();
        for (int i = 0; i < changeOption.length; i++) {
            if(changeOption[i] == 1) {
                list.add("拍照");
            }else if(changeOption[i] == 2) {
                list.add("相册选取");
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (changeOption[which]) {
                    case 1:
                        // From API 23 the permission is checked at run time. If it is missing, the
                        // request goes out and the flow continues in onRequestPermissionsResult;
                        // older versions launch at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 相机权限
                            int permission = mActivity.checkSelfPermission(Manifest.permission.CAMERA);
                            if (permission != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(PERMISSIONS_CAMERA, 101);
                            } else {
                                startCamer();
                            }
                        } else {
                            startCamer();
                        }
                        break;
                    case 2:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 写文件的权限
                            int permission2 = mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (permission2 != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(PERMISSIONS_STORAGE, 102);
                            } else {
                                startSelectPic();
                            }
                        } else {
                            startSelectPic();
                        }
                        break;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        // Tapping outside dismisses the dialog without picking a source.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Acts only on RESULT_OK. For the camera the path comes from cameraFile and stays "" if that
     * is null. For the gallery the content URI is resolved to a file path, and a missing file is
     * reported to the listener as -10103 before returning. The image is then decoded, rotated and
     * saved back to the same path at quality 100, so the file on disk is upright before the
     * broadcast goes out. Any exception here is printed and dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.i(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        if (resultCode == Activity.RESULT_OK) {
            String imgPath = "";
            int changeMode = -1;

            if (requestCode == REQUEST_CAMER) {
                changeMode = 1;
                if (cameraFile != null) {
                    imgPath = cameraFile.getAbsolutePath();
                }
            } else if (requestCode == REQUEST_PIC) {
                changeMode = 2;
                Uri uri = data.getData();
                imgPath = uriToFilePath(uri);
                if (!FileUtils.isExistFile(imgPath)) {
                    if (mOnFragmentInteractionListener != null) {
                        mOnFragmentInteractionListener.onError(-10103, "更换图片失败");
                    }
                    return;
                }
            }

            try {
                int orientation = ExifHelper.getOrientation(imgPath);
                Bitmap bitmap = MBitmapUtils.decodeFile(imgPath);
                bitmap = MBitmapUtils.rotateBitmap(orientation, bitmap);
                MBitmapUtils.bitmapSaveToFile(bitmap, imgPath, 100);

                Intent intent = new Intent();
                // Receivers get the old image URL and the new local path together, so they can
                // tell which entry was replaced and how.
                intent.putExtra("imagePath", mMediaObj.getImgUrl());
                intent.putExtra("exchangePath", imgPath);
                intent.putExtra("changeMode", changeMode);
                intent.setAction(MImageBrowser.IMAGE_EXCHANGE_ACTION);
                LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
                mPhotoView.setImageBitmap(bitmap);

                if (!imgPath.startsWith("file://")) {
                    mMediaObj.setImgUrl("file://" + imgPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the uri or activity is null, or the cursor is null. Returns "" when the
     * cursor has no rows or no DATA column; otherwise returns the DATA column of the first row.
     */
    private String uriToFilePath(Uri uri) {
        String path = null;
        if (uri != null && mActivity != null) {
            String[] proj = {MediaStore.Images.Media.DATA};
            // Only the DATA column is projected, which is why getColumnIndex can come back
            // negative when the provider lacks it.
            Cursor actualimagecursor = mActivity.getContentResolver().query(uri, proj, null, null, null);
            if (actualimagecursor != null) {
                int actual_image_column_index = actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (actual_image_column_index >= 0 && actualimagecursor.moveToFirst()) {
                    path = actualimagecursor.getString(actual_image_column_index);
                } else {
                    path = "";
                }
                actualimagecursor.close();
            }
        } else {
            L.d(TAG, "uriToFilePath uri=null");
        }
        return path;
    }

    /**
     * Each launch makes a new file named by the current millisecond in the app's images directory.
     * On API 24+ the URI comes from FileProvider with authority package name plus ".FileProvider",
     * and read access is granted to the camera. Older versions use a plain file URI. Any
     * exception, such as an unconfigured provider path, is broadcast as error -1.
     */
    private void startCamer() {
        try {
            Uri imageUri;
            Intent intent = new Intent();
            cameraFile = new File(StorageUtils.getImagesDir(mActivity), System.currentTimeMillis() + ".png");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  //如果在Android7.0以上,使用FileProvider获取Uri
                imageUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".FileProvider", cameraFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {    //否则使用Uri.fromFile(file)方法获取Uri
                imageUri = Uri.fromFile(cameraFile);
            }
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, REQUEST_CAMER);
        } catch (Exception e) {
            sendErrorReceiver(-1, "启动系统相机失败:" + e.getMessage());
            L.d(TAG, "启动相机失败:" + e.getMessage());
        }
    }


    /**
     * The picked item's content URI comes back in the result Intent's data, and onActivityResult
     * resolves it.
     */
    private void startSelectPic() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_PIC);

    }

    /**
     * Only the first grant result is checked, and an empty array (an interrupted request) counts
     * as a denial. Denials are broadcast as 1100 for camera and 1200 for storage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamer();
            } else {
                sendErrorReceiver(1100, "相机权限被拒");
            }
        } else if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSelectPic();
            } else {
                sendErrorReceiver(1200, "存储权限被拒");
            }
        }
    }

    /**
     * Errors go out on ERROR_ACTION with the extras errorCode and errorMsg. This needs mActivity
     * to be non-null.
     */
    private void sendErrorReceiver(int errorCode, String error) {
        Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("errorMsg", error);
        intent.setAction(MImageBrowser.ERROR_ACTION);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }
}
