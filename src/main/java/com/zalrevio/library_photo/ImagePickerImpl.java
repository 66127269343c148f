/*
 * Implements the picker's camera, album, image-edit, image and video processing and media-info
 * operations for a host activity reached through a CordovaDelegate. Calls that open another screen
 * first validate their input. They then store in fields what the reply will need and start that
 * screen through the delegate with a request code. onActivityResult maps each request code to a
 * handler on one background thread, and each handler reports back by posting an OpenCameraEvent,
 * OpenAlbumEvent or EditImageEvent on the default EventBus. Processing and info calls answer
 * through an OnResultCallback instead, and the stored fields go into a Bundle so a recreated
 * activity can still finish a pending request. Codes follow one pattern: 1001 for bad arguments,
 * -1 for runtime failures, 999 when the started screen did not return RESULT_OK.
 */
package com.zalrevio.library_photo;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.library_photo.bean.EditImageResult;
import com.zalrevio.library_photo.bean.ImageInfo;
import com.zalrevio.library_photo.bean.SelectPhotoResult;
import com.zalrevio.library_photo.bean.VideoInfo;
import com.zalrevio.library_photo.event.EditImageEvent;
import com.zalrevio.library_photo.event.OpenAlbumEvent;
import com.zalrevio.library_photo.event.OpenCameraEvent;
import com.zalrevio.library_photo.interfaces.CordovaDelegate;
import com.zalrevio.library_photo.interfaces.IImagePicker;
import com.zalrevio.library_photo.interfaces.OnResultCallback;
import com.zalrevio.library_photo.option.EditImageOption;
import com.zalrevio.library_photo.option.GetVideoInfoOption;
import com.zalrevio.library_photo.option.ImageProcessOption;
import com.zalrevio.library_photo.option.OpenAlbumOption;
import com.zalrevio.library_photo.option.OpenCameraOption;
import com.zalrevio.library_photo.option.VideoProcessOption;
import com.zalrevio.library_photo.util.Checker;
import com.zalrevio.library_photo.util.CommonUtils;
import com.zalrevio.library_photo.util.ExifInterfaceCompat;
import com.zalrevio.library_photo.util.FileHelper;
import com.zalrevio.library_photo.util.GlideEngine;
import com.zalrevio.library_photo.util.ImageUtils;
import com.zalrevio.library_photo.util.VideoUtils;
import com.zalrevio.library_photo.util.WatermarkHelper;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.ui.EditPreviewActivity;
import com.zhihu.matisse.internal.utils.PathUtils;
import com.zhihu.matisse.ui.MatisseActivity;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import me.alnerix.imaging.IMGEditActivity;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class ImagePickerImpl implements IImagePicker {
    /**
     * Host activity used to build intents, show the progress dialog, sync files to the album and
     * apply screen transitions.
     */
    private Activity mActivity;
    /**
     * Turns a path into the Uri the camera writes to, and starts every external screen with a
     * request code that onActivityResult later dispatches on.
     */
    private CordovaDelegate mDelegate;

    /**
     * One worker thread named "ImagePicker" runs processing, info reads and reply handlers one at
     * a time in submission order, so handlers never run concurrently over the fields below. After
     * destroy shuts it down, the executor rejects further submits.
     */
    private ExecutorService threadPool = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setName("ImagePicker");
            return thread;
        }
    });

    /**
     * Output path given to the camera; onTakePhoto and onTakeVideo report it back, so it has to
     * survive until the camera returns, together with cameraOption.
     */
    private String takePath;
    private OpenCameraOption cameraOption;

    /**
     * Destination paths from openAlbum, already normalised by parsePath; picked images are copied
     * onto them in index order, and the system album reply uses only the first.
     */
    private ArrayList<String> selPaths;
    private OpenAlbumOption albumOption;
    /**
     * Kept for the edit replies: the single-edit handler reports its first path group, and the
     * multi-edit handler walks every group still in it.
     */
    private EditImageOption editImageOption;
    /**
     * Created by a multi-group editImage call and holding that call's validation errors;
     * onMultiEditImage appends one entry per remaining group to this same list, so the posted list
     * has the errors first.
     */
    private ArrayList<EditImageResult> editImageResults;

    public ImagePickerImpl(Activity activity, CordovaDelegate delegate) {
        mActivity = activity;
        mDelegate = delegate;
    }

    /**
     * Only stops the worker: tasks already queued still run, and the stored fields are left as
     * they are.
     */
    @Override
    public void destroy() {
        if (threadPool != null && !threadPool.isShutdown()) {
            threadPool.shutdown();
        }
    }

    /**
     * Saves everything a pending reply handler reads, because the host activity can be recreated
     * while the camera, album or editor is in front. The keys must match those read in
     * onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("takePath", takePath);
        outState.putParcelable("cameraOption", cameraOption);
        outState.putStringArrayList("selPaths", selPaths);
        outState.putParcelable("albumOption", albumOption);
        outState.putParcelable("editImageOption", editImageOption);
        outState.putParcelableArrayList("editImageResults", editImageResults);
    }

    /**
     * The handlers read these values, so this has to run before the pending activity result is
     * forwarded, or they see null and post a -1 event.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        takePath = savedInstanceState.getString("takePath");
        cameraOption = savedInstanceState.getParcelable("cameraOption");
        selPaths = savedInstanceState.getStringArrayList("selPaths");
        albumOption = savedInstanceState.getParcelable("albumOption");
        editImageOption = savedInstanceState.getParcelable("editImageOption");
        editImageResults = savedInstanceState.getParcelableArrayList("editImageResults");
    }

    @Override
    public void openCamera(@NonNull String path, @NonNull OpenCameraOption cameraOption) {
        // Paths are normalised before any check, and the normalised form is what gets stored and
        // later reported.
        path = CommonUtils.parsePath(path);

        OpenCameraEvent event = new OpenCameraEvent();
        // Validation fills the event instead of returning early, so one post below covers every
        // failure; a path of the wrong kind for the chosen source type gets 1001.
        if (CommonUtils.isEmpty(path)) {
            event.setCode(1001);
            event.setMessage("path不能为空");
        } else {
            switch (cameraOption.getSourceType()) {
                case video:
                    if (!Checker.isVideoPath(path)) {
                        event.setCode(1001);
                        event.setMessage("非视频路径");
                    }
                    break;
                case photo:
                    if (!Checker.isImagePath(path)) {
                        event.setCode(1001);
                        event.setMessage("非图片路径");
                    }
                    break;
            }
        }

        // A nonzero code here comes from the checks above, so this is the single exit for invalid
        // input, and the caller learns of it through the event rather than an exception.
        if (event.getCode() != 0) {
            EventBus.getDefault().post(event);
            return;
        }

        // Stored only after validation, so a rejected call leaves the previous request's state as
        // it was.
        this.takePath = path;
        this.cameraOption = cameraOption;

        Checker.checkValid(this.takePath);

        // The camera app is given this Uri to write to; the result is later reported as takePath.
        Uri contentUri = mDelegate.parse(takePath);

        // Request code 1 for photos and 2 for videos selects onTakePhoto or onTakeVideo when the
        // camera returns.
        switch (cameraOption.getSourceType()) {
            case photo:
                Intent capture = CommonUtils.generateSystemIntent(mActivity, MediaStore.ACTION_IMAGE_CAPTURE);
                capture.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                mDelegate.startActivityForResultImpl(capture, 1);
                break;
            case video:
                OpenCameraOption.VideoConfig videoConfig = cameraOption.getVideoConfig();
                Intent record = CommonUtils.generateSystemIntent(mActivity, MediaStore.ACTION_VIDEO_CAPTURE);
                record.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                // MediaStore reads this limit in seconds.
                record.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoConfig.getRecordDuration());
                mDelegate.startActivityForResultImpl(record, 2);
                break;
        }
    }

    @Override
    public void openAlbum(@NonNull ArrayList<String> paths, @NonNull OpenAlbumOption albumOption) {
        // An empty list is rejected at once because its length sets how many images may be picked.
        if (paths.isEmpty()) {
            OpenAlbumEvent event = new OpenAlbumEvent();
            event.setCode(1001);
            event.setMessage("paths不能为空");
            EventBus.getDefault().post(event);
            return;
        }

        // Rewrites the caller's own list in place, so after the call the caller's entries hold the
        // parsed paths too.
        for (int i = 0; i < paths.size(); i++) {
            paths.set(i, CommonUtils.parsePath(paths.get(i)));
        }
        this.selPaths = paths;
        this.albumOption = albumOption;

        // Custom mode uses the Matisse picker, limited to as many images as there are destination
        // paths, and numbers the selections only when more than one may be picked; for example,
        // three paths allow three picks with numbering.
        if (albumOption.isCustomMode()) {
            Matisse.from(mActivity)
                    .choose(MimeType.ofImage(true))
                    .theme(R.style.Matisse_Custom)
                    .showSingleMediaType(true)
                    .autoHideToolbarOnSingleTap(true)
                    .capture(false)
                    .countable(paths.size() > 1)
                    .spanCount(4)
                    .maxSelectable(paths.size())
                    .thumbnailScale(0.85f)
                    .restrictOrientation(SCREEN_ORIENTATION_PORTRAIT)
                    .editConfig(albumOption.getEditConfig())
                    .imageEngine(new GlideEngine());

            // The picker screen is started through the delegate with request code 4, which
            // onActivityResult routes to onOpenCustomAlbum.
            Intent data = new Intent(mActivity, MatisseActivity.class);
            mDelegate.startActivityForResultImpl(data, 4);
        } else {
            // The system picker returns one image Uri under request code 3, which
            // onOpenSystemAlbum copies to the first destination path.
            Intent data = new Intent();
            data.setAction(Intent.ACTION_PICK);
            data.setType("image/*");
            mDelegate.startActivityForResultImpl(data, 3);
        }
    }

    @Override
    public void imageProcess(@NonNull String path, @NonNull ImageProcessOption option, @NonNull OnResultCallback<File> callback) {
        // Checks run in this order, and the first failure is reported synchronously with 1001:
        // empty path, missing file, then a file that is not an image.
        path = CommonUtils.parsePath(path);

        if (CommonUtils.isEmpty(path)) {
            callback.onError(1001, "path不能为空");
            return;
        } else if (!Checker.isValidPath(path)) {
            callback.onError(1001, "图片不存在");
            return;
        } else if (!Checker.isImage(path)) {
            callback.onError(1001, "非图片文件");
            return;
        }

        final File srcFile = new File(path);

        // When the original is kept, the ratio is exactly 1.0 and there is no watermark, the
        // source File is returned at once on the caller's thread without touching disk; any other
        // mix, such as ratio 0.5, rewrites the source file on the worker.
        if (option.isKeepOrigin() && option.getRatio() == 1.0f && option.getWatermarkConfig() == null) {
            callback.onResult(srcFile);
            return;
        }

        // Both the work and the callback run on the worker thread, so callers get the result off
        // the main thread.
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // 创建一临时文件
                File destFile = FileHelper.createTempFile(srcFile);

                // 按比例缩放
                Bitmap bitmap = ImageUtils.scale(srcFile, option);

                // 绘制水印
                ImageProcessOption.WatermarkConfig config = option.getWatermarkConfig();
                // Drawn after scaling and before compression, so the watermark is part of the
                // compressed output.
                if (config != null) {
                    WatermarkHelper.draw(bitmap, config);
                }

                // 压缩并写入临时文件
                ImageUtils.compress(destFile, bitmap, option);

                // 复制Exif信息
                ExifInterfaceCompat.copyExif(srcFile, destFile);

                // Logs the source and result byte counts side by side to show how much compression
                // saved.
                Timber.d("srcFile:%s, destFile:%s", srcFile.length(), destFile.length());

                //校正图片角度
                ImageUtils.corrOrientation(destFile);

                // 将处理后文件替换成原始文件: the rename puts it in the source's place in one step.
                // If it fails, the source is kept and the failure is reported.
                if (!destFile.renameTo(srcFile)) {
                    // The temporary file is removed on failure, so nothing half-finished is left
                    // beside the source.
                    IOUtils.delFileOrFolder(destFile);
                    callback.onError(-1, "cannot rename " + destFile + " to " + srcFile);
                    return;
                }

                // 存储到相册中
                if (option.isSaveToAlbum()) {
                    // Only the final file at the source path is synced, and only after the rename
                    // succeeded.
                    CommonUtils.syncToAlbum(mActivity, srcFile);
                }

                // The File handed back is the source path, which now holds the processed image.
                callback.onResult(srcFile);
            }
        });
    }

    @Override
    public void videoProcess(@NonNull String path, @NonNull VideoProcessOption option, @NonNull final OnResultCallback<File> callback) {
        // Same check order as imageProcess: empty path, missing file, then a file that is not a
        // video, each reported synchronously with 1001.
        path = CommonUtils.parsePath(path);

        if (CommonUtils.isEmpty(path)) {
            callback.onError(1001, "path不能为空");
            return;
        } else if (!Checker.isValidPath(path)) {
            callback.onError(1001, "视频不存在");
            return;
        } else if (!Checker.isVideo(path)) {
            callback.onError(1001, "非视频文件");
            return;
        }

        // Only when the ratio is 1.0 and album saving is requested is the source synced and
        // returned unchanged. Every other case, including ratio 1.0 without album saving, goes
        // through compression into a temporary file.
        if (option.getRatio() == 1.0f && option.isSaveToAlbum()) {
            File srcFile = new File(path);
            CommonUtils.syncToAlbum(mActivity, srcFile);

            callback.onResult(srcFile);
        } else {
            File srcFile = new File(path);
            File destFile = FileHelper.createTempFile(srcFile);

            VideoUtils.compress(srcFile, destFile, option.getRatio(), new VideoUtils.CompressListener() {
                // Created in onStart and dismissed in each final callback after the caller has
                // been told, so it stays up for the whole compression.
                private ProgressDialog dialog;

                @Override
                public void onStart() {
                    dialog = new ProgressDialog(mActivity);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setMessage("视频处理中");
                    dialog.show();
                }

                @Override
                public void onProgress(double progress) {
                    if (dialog != null) {
                        // Progress arrives as a fraction of the work; for example, 0.25 with the
                        // dialog's default maximum of 100 shows 25.
                        dialog.setProgress((int) (dialog.getMax() * progress));
                    }
                }

                @Override
                public void onCompleted(File destFile) {
                    // The synced and returned file is the compressed one at the temporary
                    // location; unlike in imageProcess, the source is not replaced.
                    if (option.isSaveToAlbum()) {
                        CommonUtils.syncToAlbum(mActivity, destFile);
                    }

                    callback.onResult(destFile);

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onCanceled() {
                    // Cancellation reaches the caller as onCancel, not as an error.
                    callback.onCancel();

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    // A failure reaches the caller as -1 with the exception text.
                    callback.onError(-1, e.toString());

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void editImage(@NonNull EditImageOption editImageOption) {
        EditImageEvent event = new EditImageEvent();

        // An empty group list is rejected before any state is stored.
        List<EditImageOption.PathGroup> pathGroups = editImageOption.getPathGroups();
        if (pathGroups.isEmpty()) {
            event.setCode(1001);
            event.setMessage("pathGroups不能为空");
            EventBus.getDefault().post(event);
            return;
        }

        // Stored before branching so that both reply handlers can read it.
        this.editImageOption = editImageOption;

        // One group opens the editor directly; several groups go through a preview screen where
        // each image is edited.
        if (pathGroups.size() == 1) {
            EditImageOption.PathGroup pathGroup = pathGroups.get(0);

            /*
             * 【1】先校验，出现参数错误则回调
             * 【2】拉起iMG
             */
            String error = pathGroup.checkValid();
            // A single invalid group is reported as a one-item result list whose entry carries the
            // 1001 error, and the editor is not opened.
            if (error != null) {
                final List<EditImageResult> results = new ArrayList<>();
                results.add(EditImageResult.error(1001, pathGroup, error));
                event.setResult(results);
                EventBus.getDefault().post(event);
                return;
            }

            // The editor receives the group's source and destination directly and replies under
            // request code 7.
            Intent data = new IMGEditActivity.IntentBuilder()
                    .srcPath(pathGroup.getSrcPath())
                    .destPath(pathGroup.getDestPath())
                    .editConfig(editImageOption.getOption())
                    .build(mActivity);

            mDelegate.startActivityForResultImpl(data, 7);
        } else {
            // Each invalid group becomes an error entry and its source is left out of the preview;
            // for example, groups A, B and C with B invalid give one error for B and preview
            // sources A and C.
            editImageResults = new ArrayList<>();
            ArrayList<String> srcPaths = new ArrayList<>();
            List<EditImageOption.PathGroup> invalidPathGroups = new ArrayList<>();

            for (EditImageOption.PathGroup pathGroup : pathGroups) {
                String error = pathGroup.checkValid();
                if (error != null) {
                    invalidPathGroups.add(pathGroup);
                    editImageResults.add(EditImageResult.error(1001, pathGroup, error));
                } else {
                    srcPaths.add(pathGroup.getSrcPath());
                }
            }

            // If every group failed validation, the collected errors are posted now and no screen
            // opens.
            if (srcPaths.isEmpty()) {
                event.setResult(editImageResults);
                EventBus.getDefault().post(event);
                return;
            }

            // Invalid groups are dropped from the stored option, so onMultiEditImage walks only
            // the groups that were shown and does not report any group twice.
            this.editImageOption.getPathGroups().removeAll(invalidPathGroups);

            // Configures Matisse with the edit options before the preview screen built by
            // EditPreviewActivity is started with request code 8.
            Matisse.from(mActivity)
                    .choose(MimeType.ofImage(true))
                    .theme(R.style.Matisse_Custom)
                    .showSingleMediaType(true)
                    .autoHideToolbarOnSingleTap(true)
                    .maxSelectable(pathGroups.size())
                    .thumbnailScale(0.85f)
                    .restrictOrientation(SCREEN_ORIENTATION_PORTRAIT)
                    .editConfig(editImageOption.getOption())
                    .imageEngine(new GlideEngine());

            Intent data = EditPreviewActivity.generateStarter(mActivity, srcPaths);
            mDelegate.startActivityForResultImpl(data, 8);
        }
    }

    @Override
    public void getImageInfo(@NonNull String path, @NonNull final OnResultCallback<ImageInfo> callback) {
        // Kept in a final local so the worker task can capture the normalised path.
        final String finalPath = CommonUtils.parsePath(path);

        if (CommonUtils.isEmpty(finalPath)) {
            callback.onError(1001, "path不能为空");
            return;
        } else if (!Checker.isValidPath(finalPath)) {
            callback.onError(1001, "图片不存在");
            return;
        } else if (!Checker.isImage(finalPath)) {
            callback.onError(1001, "非图片文件");
            return;
        }

        // Reading the EXIF date and the bitmap size happens on the worker, and the callback is
        // invoked there; the size field is the file length in bytes.
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                String dateTime = ExifInterfaceCompat.getExifDateTime(finalPath);
                Point size = CommonUtils.getBitmapSize(finalPath);

                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setDateTime(dateTime);
                imageInfo.setWidth(size.x);
                imageInfo.setHeight(size.y);
                imageInfo.setSize(new File(finalPath).length());
                callback.onResult(imageInfo);
            }
        });
    }

    @Override
    public void getVideoInfo(@NonNull String path, @NonNull GetVideoInfoOption option, @NonNull final OnResultCallback<VideoInfo> callback) {
        final String finalPath = CommonUtils.parsePath(path);

        if (CommonUtils.isEmpty(finalPath)) {
            callback.onError(1001, "path不能为空");
            return;
        } else if (!Checker.isValidPath(finalPath)) {
            callback.onError(1001, "视频不存在");
            return;
        } else if (!Checker.isVideo(finalPath)) {
            callback.onError(1001, "非视频文件");
            return;
        }

        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                File videoFile = new File(finalPath);

                // The retriever is released on both exits below: the parse failure and the normal
                // end.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(videoFile.getAbsolutePath());

                String time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);//时间
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);//时长
                String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);//宽
                String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);//高

                // The rotation key exists only from API 17, so older devices report 0.
                String rotation = "0";//旋转角度
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                }

                // When the container carries no date, the file's last-modified time is formatted
                // instead; otherwise the metadata date is reformatted.
                if (TextUtils.isEmpty(time)) {
                    time = CommonUtils.transformerLongTime(videoFile.lastModified());
                } else {
                    time = CommonUtils.transformerVideoDate(time);
                }

                VideoInfo videoInfo = new VideoInfo();
                // These parses throw if a metadata key is missing; the retriever is then released
                // and the caller told.
                try {
                    // The retriever reports the duration in milliseconds.
                    videoInfo.setDuration(Long.parseLong(duration));
                    videoInfo.setWidth(Integer.parseInt(width));
                    videoInfo.setHeight(Integer.parseInt(height));
                    videoInfo.setRotate(Integer.parseInt(rotation));
                } catch (NumberFormatException e) {
                    try {
                        mmr.release();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    callback.onError(-1, e.toString());
                    return;
                }
                // Size is the file length in bytes.
                videoInfo.setSize(videoFile.length());
                videoInfo.setDateTime(time);

                // A first frame is written only when a target path is given; otherwise
                // firstFramePath stays unset.
                if (!CommonUtils.isEmpty(option.getFirstFramePath())) {
                    File firstFrameFile = new File(CommonUtils.parsePath(option.getFirstFramePath()));
                    Checker.checkValid(firstFrameFile);
                    // Called with no time argument, so it takes a frame from near the start; the
                    // result can be null, in which case no frame is saved.
                    Bitmap previewBitmap = mmr.getFrameAtTime();
                    if (previewBitmap != null) {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(firstFrameFile);
                            // Saved as JPEG at quality 85, and the path is recorded only when
                            // opening the stream did not throw, so a failed open leaves
                            // firstFramePath unset.
                            previewBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                            videoInfo.setFirstFramePath(firstFrameFile.getAbsolutePath());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            IOUtils.closeQuietly(fos);
                            // The stream is closed and the bitmap recycled whether or not the
                            // write succeeded.
                            previewBitmap.recycle();
                        }
                    }
                }

                // release sits in a try because it is declared to throw IOException here.
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                callback.onResult(videoInfo);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        // Every reply is handled on the worker thread, after any work already queued, so handlers
        // see the fields in order with the other calls.
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Request codes: 1 photo capture, 2 video capture, 3 system album, 4 custom album,
                // 5 edit after capture, 6 edit after system album, 7 single edit, 8 multi edit;
                // any other code is ignored.
                switch (requestCode) {
                    case 1:
                        onTakePhoto(resultCode);
                        break;
                    case 2:
                        onTakeVideo(resultCode);
                        break;
                    case 3:
                        onOpenSystemAlbum(resultCode, data);
                        break;
                    case 7:
                        onSingleEditImage(resultCode, data);
                        break;
                    case 4:
                        onOpenCustomAlbum(resultCode, data);
                        break;
                    case 8:
                        onMultiEditImage(resultCode, data);
                        break;
                    case 5:
                        onTakePhoto(resultCode, data);
                        break;
                    case 6:
                        onOpenSystemAlbumAndEditImage(resultCode, data);
                        break;
                }
            }
        });
    }

    private void onTakePhoto(int resultCode) {
        final OpenCameraEvent event = new OpenCameraEvent();
        if (resultCode == Activity.RESULT_OK) {
            // A missing path or option, for example after a restore without saved state, becomes a
            // -1 event rather than a crash.
            if (takePath == null || this.cameraOption == null) {
                event.setCode(-1);
                event.setMessage("takePath / cameraOption is null");
                EventBus.getDefault().post(event);
                return;
            }

            OpenCameraOption.PhotoConfig photoConfig = cameraOption.getPhotoConfig();
            // With editing on, the editor's source and destination are both takePath, so the edit
            // overwrites the captured photo. The reply comes back under code 5 to the two-argument
            // onTakePhoto, and nothing is posted here.
            if (photoConfig.isEdit()) {
                Intent data = new IMGEditActivity.IntentBuilder()
                        .srcPath(takePath)
                        .destPath(takePath)
                        .editConfig(photoConfig.getEditConfig())
                        .build(mActivity);

                mDelegate.startActivityForResultImpl(data, 5);
                mActivity.overridePendingTransition(0, 0);
            } else {
                // Without editing, ImageUtils.rotate gets the path, and the event is posted from
                // its callback with the path it hands back.
                ImageUtils.rotate(mActivity, takePath, new Consumer<String>() {
                    @Override
                    public void accept(String path) throws Exception {
                        event.setResult(path);
                        EventBus.getDefault().post(event);
                    }
                });
            }
        } else {
            // 999 marks a camera that returned anything other than RESULT_OK, such as a cancel.
            event.setCode(999);
            EventBus.getDefault().post(event);
        }
    }

    private void onTakePhoto(int resultCode, @Nullable Intent data) {
        final OpenCameraEvent event = new OpenCameraEvent();

        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                event.setCode(-1);
                event.setMessage("data is null");
                EventBus.getDefault().post(event);
                return;
            }

            // The editor reports the written path in the "result" extra; null means the edit
            // produced nothing.
            String path = data.getStringExtra("result");
            if (path == null) {
                event.setCode(-1);
                event.setMessage("图片编辑失败");
                EventBus.getDefault().post(event);
                return;
            }

            event.setResult(path);
            EventBus.getDefault().post(event);
        } else {
            event.setCode(999);
            EventBus.getDefault().post(event);
        }
    }

    private void onTakeVideo(int resultCode) {
        final OpenCameraEvent event = new OpenCameraEvent();
        if (resultCode == Activity.RESULT_OK) {
            // The camera wrote the video to takePath, so that path is the result.
            if (takePath == null) {
                event.setCode(-1);
                event.setMessage("takePath is null");
            } else {
                event.setResult(takePath);
            }
        } else {
            event.setCode(999);
        }
        // One post covers success, the missing path and a cancel alike.
        EventBus.getDefault().post(event);
    }

    private void onOpenSystemAlbum(int resultCode, Intent data) {
        final OpenAlbumEvent event = new OpenAlbumEvent();
        if (resultCode == Activity.RESULT_OK) {
            if (data == null || data.getData() == null || selPaths == null || albumOption == null) {
                event.setCode(-1);
                event.setMessage("data / selPaths / albumOption is null");
                EventBus.getDefault().post(event);
                return;
            }

            // The picked Uri is resolved to a file path, and only the first destination path is
            // used.
            String srcPath = PathUtils.getPath(mActivity, data.getData());
            String destPath = selPaths.get(0);
            Checker.checkValid(destPath);

            // With editing on, the editor writes to destPath and replies under code 6, so the
            // event is posted later by onOpenSystemAlbumAndEditImage rather than here.
            if (albumOption != null && albumOption.isEdit()) {
                Intent editIntent = new IMGEditActivity.IntentBuilder()
                        .srcPath(srcPath)
                        .destPath(destPath)
                        .editConfig(albumOption.getEditConfig())
                        .build(mActivity);

                mDelegate.startActivityForResultImpl(editIntent, 6);
                mActivity.overridePendingTransition(0, 0);
                return;
            } else {
                List<SelectPhotoResult> results = new ArrayList<>();
                try {
                    // A copy failure becomes a -1 entry inside the result list, not an error code
                    // on the event.
                    FileHelper.copy(srcPath, destPath);
                    results.add(SelectPhotoResult.success(destPath));
                } catch (IOException e) {
                    results.add(SelectPhotoResult.error(-1, destPath, e.toString()));
                }
                event.setResult(results);
            }
        } else {
            event.setCode(999);
        }
        EventBus.getDefault().post(event);
    }

    private void onOpenSystemAlbumAndEditImage(int resultCode, Intent data) {
        final OpenAlbumEvent event = new OpenAlbumEvent();
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                event.setCode(-1);
                event.setMessage("data is null");
                EventBus.getDefault().post(event);
                return;
            }

            String path = data.getStringExtra("result");
            if (path == null) {
                event.setCode(-1);
                event.setMessage("图片编辑失败");
                EventBus.getDefault().post(event);
                return;
            }

            List<SelectPhotoResult> results = new ArrayList<>();
            results.add(SelectPhotoResult.success(path));

            event.setResult(results);
            EventBus.getDefault().post(event);
        } else {
            event.setCode(999);
            EventBus.getDefault().post(event);
        }
    }

    private void onOpenCustomAlbum(int resultCode, @Nullable Intent data) {
        final OpenAlbumEvent event = new OpenAlbumEvent();
        if (resultCode == Activity.RESULT_OK) {
            if (data == null || selPaths == null || albumOption == null) {
                event.setCode(-1);
                event.setMessage("data / selPaths / albumOption is null");
                EventBus.getDefault().post(event);
                return;
            }

            // No picked paths at all is reported as a -1 event rather than an empty success list.
            List<String> pathList = Matisse.obtainPathResult(data);
            if (pathList == null || pathList.isEmpty()) {
                event.setCode(-1);
                event.setMessage("请选择图片");
                EventBus.getDefault().post(event);
                return;
            }

            List<SelectPhotoResult> results = new ArrayList<>();

            // Picked images and destination paths are paired by index up to the shorter list; for
            // example, three destinations and two picks give two results and leave the third
            // destination untouched.
            for (int i = 0, len = Math.min(pathList.size(), selPaths.size()); i < len; i++) {
                String srcPath = pathList.get(i);
                String destPath = selPaths.get(i);

                // Each destination is checked on its own, so a bad one adds an error entry and the
                // loop carries on with the rest.
                if (CommonUtils.isEmpty(destPath)) {
                    results.add(SelectPhotoResult.error(1001, destPath, "path不能为空"));
                    continue;
                } else if (!Checker.isImagePath(destPath)) {
                    results.add(SelectPhotoResult.error(1001, destPath, "非图片路径"));
                    continue;
                }

                try {
                    Checker.checkValid(destPath);
                    FileHelper.copy(srcPath, destPath);
                    results.add(SelectPhotoResult.success(destPath));
                } catch (IOException e) {
                    results.add(SelectPhotoResult.error(-1, destPath, e.toString()));
                }
            }

            event.setResult(results);
        } else {
            event.setCode(999);
        }
        EventBus.getDefault().post(event);
    }

    private void onSingleEditImage(int resultCode, @Nullable Intent data) {
        final EditImageEvent event = new EditImageEvent();
        if (resultCode == Activity.RESULT_OK) {
            if (data == null || editImageOption == null) {
                event.setCode(-1);
                event.setMessage("data / editImageOption is null");
            } else {
                // The returned path is only checked for null; success is reported for the first
                // stored group, whose destPath is where the editor was told to write.
                String result = data.getStringExtra("result");
                if (result == null) {
                    event.setCode(-1);
                    event.setMessage("图片编辑失败");
                } else {
                    List<EditImageResult> results = new ArrayList<>();
                    results.add(EditImageResult.success(editImageOption.getPathGroups().get(0)));
                    event.setResult(results);
                }
            }
        } else {
            event.setCode(999);
        }
        EventBus.getDefault().post(event);
    }

    private void onMultiEditImage(int resultCode, @Nullable Intent data) {
        final EditImageEvent event = new EditImageEvent();
        if (resultCode == Activity.RESULT_OK) {
            if (data == null || editImageOption == null || editImageResults == null) {
                event.setCode(-1);
                event.setMessage("data / editImageOption / editImageResults is null");
            } else {
                List<EditImageOption.PathGroup> pathGroups = editImageOption.getPathGroups();

                // A missing result list is treated as empty, so every group is then reported as
                // not edited.
                ArrayList<EditPreviewActivity.EditPathGroup> extraResult = data.getParcelableArrayListExtra(EditPreviewActivity.EXTRA_RESULT);
                if (extraResult == null) {
                    extraResult = new ArrayList<>();
                }

                // Each remaining group is matched to an edited result by source path; for example,
                // groups A and B with only A edited give success for A and a -1 not-edited entry
                // for B.
                for (EditImageOption.PathGroup pathGroup : pathGroups) {
                    boolean alreadyEdit = false;
                    for (EditPreviewActivity.EditPathGroup editPathGroup : extraResult) {
                        if (pathGroup.getSrcPath().equals(editPathGroup.srcPath)) {
                            try {
                                // The edited image is copied onto the group's destination, and a
                                // copy failure is reported as 1001 against that destPath.
                                FileHelper.copy(editPathGroup.editedPath, pathGroup.getDestPath());
                                editImageResults.add(EditImageResult.success(pathGroup));
                            } catch (IOException e) {
                                // 文件找不到，参数传递错误
                                e.printStackTrace();
                                editImageResults.add(EditImageResult.error(1001, pathGroup, "destPath填写错误，destPath: "+pathGroup.getDestPath()));
                            }
                            alreadyEdit = true;
                            break;
                        }
                    }
                    if (!alreadyEdit) {
                        editImageResults.add(EditImageResult.error(-1, pathGroup, "图片未编辑"));
                    }
                }

                // The posted list is the one built in editImage, holding validation errors
                // followed by these outcomes.
                event.setResult(editImageResults);
            }
        } else {
            event.setCode(999);
        }
        EventBus.getDefault().post(event);
    }
}
