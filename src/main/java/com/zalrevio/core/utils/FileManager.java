package com.zalrevio.core.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import timber.log.Timber;

public class FileManager {

    public static String getAbsolutePath(String fileUrl) {
        if (!TextUtils.isEmpty(fileUrl) && fileUrl.startsWith("file://")) {
            return Uri.parse(fileUrl).getPath();
        }
        return fileUrl;
    }

    public static Uri getUriForPath(@NonNull Context context, @NonNull String path) {
        return getUriForFile(context, new File(path));
    }

    public static Uri getUriForFile(@NonNull Context context, @NonNull File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
        }
        return Uri.fromFile(file);
    }

    public static File getCacheFile(Context context) {
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache is used instead; getTempDir applies the same rule.
        File cacheDir = context.getExternalCacheDir();
        return cacheDir == null ? context.getCacheDir() : cacheDir;
    }

    public static File getTempDir(Context context) {
        File file = context.getExternalCacheDir();
        return file == null ? context.getCacheDir() : file;
    }

    public static File getAppCloudDir(Context context) {
        File cacheDir;
        // Prefers a mysoft folder at the root of external storage when mounted, otherwise the
        // app-specific external files dir, and last the internal files dir. The chosen folder is
        // created before being returned.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 优先保存到SD卡中
            File sdCard = Environment.getExternalStorageDirectory();
            cacheDir = new File(sdCard, "mysoft"); // 获取根目录
        } else {
            cacheDir = context.getExternalFilesDir("mysoft"); // 获取根目录
            if (cacheDir == null) { // 如果获取为空,则使用内存空间
                cacheDir = new File(context.getFilesDir(), "mysoft"); // 获取根目录
            }
        }

        IOUtils.createFolder(cacheDir);
        return cacheDir;
    }

    public static String getWwwDir(Context context) {
        File wwwFile = new File(context.getFilesDir(), "www");
        IOUtils.createFolder(wwwFile);
        return wwwFile.getAbsolutePath();
    }

    /**
     * Returns false for a file zip4j rejects as invalid (missing, not a zip, damaged) or when
     * extraction throws; entries are extracted into target, which is created first.
     */
    public static boolean unZip(File file, File target) {
        try {
            ZipFile zFile = new ZipFile(file);
            zFile.setFileNameCharset("utf-8");  // 设置文件名编码
            if (!zFile.isValidZipFile()) {   // 验证.zip文件是否合法，包括文件是否存在、是否为zip文件、是否被损坏等
                Timber.e("%s 不合法,可能被损坏", file.getName());
                return false;
            }
            IOUtils.createFolder(target);
            zFile.extractAll(target.getPath()); // 将文件抽出到解压目录(解压)
            return true;
        } catch (ZipException e) {
            Timber.e(e);
        }
        return false;
    }


    /**
     * Copies the named asset in 5 KB chunks into file, replacing its contents; I/O errors
     * propagate to the caller after both streams are closed quietly.
     */
    public static File copyAssets(Context context, String fileName, File file) throws IOException {
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            inputStream = context.getAssets().open(fileName);
            byte[] b = new byte[5 * 1024];
            int len;
            while ((len = inputStream.read(b)) != -1) {
                outputStream.write(b, 0, len);
            }
            return file;
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    public static void copy(String from, String to) {
        copy(new File(from), new File(to));
    }

    /**
     * Recurses into directories, mirroring each child under to by name. An empty directory creates
     * nothing at the target, and a path that does not exist is skipped silently.
     */
    public static void copy(File from, File to) {
        if (from.isDirectory()) { // 若from为文件目录
            File[] children = from.listFiles();
            for (File child : children) {
                File target = new File(to, child.getName());
                copy(child, target);
            }
        } else if (from.isFile()) {
            IOUtils.createFolder(to.getParentFile());
            FileChannel inChannel = null;
            FileChannel outChannel = null;
            try {
                inChannel = new FileInputStream(from).getChannel();
                outChannel = new FileOutputStream(to).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(outChannel);
                IOUtils.closeQuietly(inChannel);
            }
        }
    }
}
