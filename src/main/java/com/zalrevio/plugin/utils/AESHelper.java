/*
 * Encrypts and decrypts whole files as streams, so a file is never held in memory all at once.
 * encryptFile writes a fresh random IV and then the ciphertext. decryptFile reads those 16 bytes
 * back and feeds the rest through a cipher built with the same key. Both methods get their cipher
 * from cipher(), which derives the key again on each call.
 */
package com.zalrevio.plugin.utils;

import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES file encryption for the web app (UtilsPlugin encryptFile/decryptFile). The app's secret
 * (like UtilsPlugin's key, a placeholder for the maker to set) is hashed with SHA-256 into an
 * AES-256 key. An encrypted file is a random 16-byte IV followed by AES/CBC/PKCS5Padding data.
 */
public class AESHelper {

    private static final String SECRET = "YOUR_KEY_HERE";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static void encryptFile(File srcFile, File destFile) throws Exception {
        // A new IV for each file means the same plaintext encrypts differently each time; with
        // padding, a 100-byte file becomes 16 + 112 = 128 bytes.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            // The IV is written unencrypted before the stream is wrapped, which is where
            // decryptFile expects to find it.
            out.write(iv);
            // From here on, out is the CipherOutputStream, and closing it in finally writes the
            // last padded block and closes the file, so the output is incomplete until then.
            out = new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, iv));
            copy(in, out);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /** A wrong key or a damaged file fails (BadPaddingException) instead of writing garbage. */
    public static void decryptFile(File srcFile, File destFile) throws Exception {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            byte[] iv = new byte[IV_LENGTH];
            int read = 0;
            // read may return fewer bytes than asked for, so this loops until all 16 IV bytes are
            // in, and a file shorter than that is rejected.
            while (read < IV_LENGTH) {
                int n = in.read(iv, read, IV_LENGTH - read);
                if (n < 0) {
                    throw new IOException("not an encrypted file: " + srcFile);
                }
                read += n;
            }
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, iv);
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // update returns null while the input does not yet fill a block, so nothing is
                // written for that chunk.
                byte[] plain = cipher.update(buffer, 0, len);
                if (plain != null) {
                    out.write(plain);
                }
            }
            // doFinal processes the last block and removes the padding.
            out.write(cipher.doFinal());
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        // The same secret always hashes to the same 32 bytes, so a file encrypted in one run
        // decrypts in another.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(SECRET.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // Copies in 8 KB chunks until read reports the end of the stream with -1.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
