/*
 * Static checks on file paths. isValidPath and the two extension tests look only at the path
 * string or the file system entry, while isVideo and isImage open the file and ask the platform
 * decoders. checkValid instead prepares a target path: it makes sure the parent folder exists and
 * removes whatever is at the path. The class keeps no state, so calls may come in any order.
 */
package com.zalrevio.library_photo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;

import java.io.File;

/**
 * 检查器
 */
public class Checker {

    public static void checkValid(String path) {
        checkValid(new File(path));
    }

    public static void checkValid(File file) {

        // The parent folder is requested first so that a later write to this path has a directory;
        // for a bare file name getParent() returns null, and that null is passed on.
        IOUtils.createFolder(file.getParent());


        // Whatever already sits at the path, file or folder, is then removed, leaving the path
        // free.
        IOUtils.delFileOrFolder(file);
    }

    public static boolean isValidPath(String path) {
        File file = new File(path);
        return file.exists() && file.isFile();
    }

    public static boolean isVideoPath(String path) {
        // The extension is everything after the last dot, uppercased, so "clip.mp4" gives "MP4"
        // and true; with no dot lastIndexOf is -1 and the whole path is compared.
        String type = path.substring(path.lastIndexOf(".") + 1).toUpperCase();
        switch (type) {
            case "MP4":
                return true;
            default:
                return false;
        }
    }

    public static boolean isImagePath(String path) {
        String type = path.substring(path.lastIndexOf(".") + 1).toUpperCase();
        switch (type) {
            case "JPG":
            case "JPEG":
            case "PNG":
                return true;
            default:
                return false;
        }
    }

    public static boolean isVideo(String videoPath) {
        boolean result = false;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            // Only the exact metadata value "yes" counts; a missing key, a file that cannot be
            // opened or any other exception leaves result false.
            if (!TextUtils.isEmpty(hasVideo) && "yes".equals(hasVideo)) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 读取图片宽高，判断文件是否为可解码的图片
     *
     * @param imagePath 图像的路径
     */
    public static boolean isImage(String imagePath) {
        boolean result = false;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 指定为true 获取原图的宽高等信息，但是不解码原图片
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(imagePath, options);
            // With inJustDecodeBounds the decoder returns no pixels and only fills the size
            // fields, so a file counts as an image when both reported sides are positive.
            if (options.outWidth > 0 && options.outHeight > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return result;
    }
}
