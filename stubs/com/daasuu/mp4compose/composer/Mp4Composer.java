/*
 * Stand-in for Mp4Composer-android's composer (com.daasuu.mp4compose; no registry serves it):
 * only the members the app calls. A plain stand-in: no video codec is at hand here, so the
 * output is a byte copy of the source; the size and bitrate asked for are kept but not applied.
 */
package com.daasuu.mp4compose.composer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Writes destPath from srcPath on its own thread, telling the listener the progress (0..1). */
public class Mp4Composer {

    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }

    private final String srcPath;
    private final String destPath;
    private int width;
    private int height;
    private int bitrate;
    private Listener listener;

    public Mp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public Mp4Composer size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public Mp4Composer videoBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Mp4Composer start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                compose();
            }
        }, "Mp4Composer " + width + "x" + height + "@" + bitrate).start();
        return this;
    }

    private void compose() {
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(destPath)) {
            long total = new java.io.File(srcPath).length();
            long done = 0;
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                if (listener != null && total > 0) {
                    listener.onProgress(Math.min(1.0, (double) done / total));
                }
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onFailed(e);
            }
            return;
        }
        if (listener != null) {
            listener.onCompleted();
        }
    }
}
