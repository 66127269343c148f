/*
 * Compresses an MP4 by scaling its frame size and bitrate with one ratio and transcoding it
 * through Mp4Composer. Width, height and rotation come from the source metadata. The composer
 * writes to destFile, and on success the result replaces the source file. CompressListener
 * receives onStart before the composer is started, then progress updates and an outcome, all
 * relayed from the composer callbacks.
 */
package com.zalrevio.library_photo.util;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.support.annotation.NonNull;

import com.daasuu.mp4compose.composer.Mp4Composer;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * 视频压缩
 */
public class VideoUtils {

    /**
     * Callers learn the outcome only through these callbacks; the file passed to onCompleted is
     * the source path, which now holds the compressed video.
     */
    public interface CompressListener {

        void onStart();

        void onProgress(double progress);

        void onCompleted(File destFile);

        void onCanceled();

        void onFailed(Exception error);
    }

    public static void compress(@NonNull final File srcFile, @NonNull final File destFile, float ratio, @NonNull final CompressListener listener) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(srcFile.getAbsolutePath());
            // Missing size metadata makes parseInt throw; the catch below then reports it through
            // onFailed, and onStart is never called.
            final int srcWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            final int srcHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Before API 17 the rotation key cannot be read, so the video is treated as unrotated.
            String rotation = "0";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            }
            // Sizes are truncated products: 1920x1080 at ratio 0.5 gives 960x540, and for a video
            // stored with a rotation of 90 or 270 the two are swapped to 540x960.
            int destWidth = (int) (srcWidth * ratio);
            int destHeight = (int) (srcHeight * ratio);
            if ("90".equals(rotation) || "270".equals(rotation)) {
                int temp = destWidth;
                //noinspection SuspiciousNameCombination
                destWidth = destHeight;
                destHeight = temp;
            }
            listener.onStart();
            // The bitrate is width times height times 7.5 times the ratio, so 960x540 at 0.5 gives
            // 1,944,000; the swap does not change the product.
            new Mp4Composer(srcFile.getAbsolutePath(), destFile.getAbsolutePath())
                    .size(destWidth, destHeight)
                    .videoBitrate((int) (destWidth * 7.5 * destHeight * ratio))
                    .listener(new Mp4Composer.Listener() {
                        @Override
                        public void onProgress(double progress) {
                            Timber.d("progress:%s", progress);
                            listener.onProgress(progress);
                        }

                        @Override
                        public void onCompleted() {
                            // The rename puts the output in the source's place in one step;
                            // listener then receives srcFile, which holds the compressed video.
                            // If it fails, the source is kept and the failure is reported.
                            if (destFile.renameTo(srcFile)) {
                                listener.onCompleted(srcFile);
                            } else {
                                onFailed(new IOException("cannot rename " + destFile + " to " + srcFile));
                            }
                        }

                        @Override
                        public void onCanceled() {
                            // A canceled run removes the partial output before telling the caller;
                            // the source is untouched.
                            IOUtils.delFileOrFolder(destFile);
                            Timber.d("onCanceled");
                            listener.onCanceled();
                        }

                        @Override
                        public void onFailed(Exception exception) {
                            // Also reached from onCompleted when the rename fails, so the leftover
                            // output is deleted in that case too.
                            IOUtils.delFileOrFolder(destFile);
                            Timber.e(exception);
                            listener.onFailed(exception);
                        }
                    }).start();

        } catch (Exception e) {
            // Any failure during setup, including one thrown by the composer setup or start call,
            // is reported through the same onFailed.
            e.printStackTrace();
            listener.onFailed(e);
        } finally {
            // The retriever is needed only for the metadata reads, so it is released here however
            // the setup ended.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
