package com.zalrevio.core.util;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 helpers of the core library. */
public final class MD5Utils {

    private MD5Utils() {
    }

    /** Base64 (no line breaks) of the 16 MD5 bytes of the file's content, as in a Content-MD5 header. */
    public static String calculateBase64Md5(String path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }
}
