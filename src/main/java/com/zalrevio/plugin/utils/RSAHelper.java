package com.zalrevio.plugin.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA text encryption for the web app (UtilsPlugin encryptStringWithRSA/decryptStringWithRSA).
 * Keys come as Base64 (PEM armour allowed): a public X.509 key to encrypt, a private PKCS#8 key to
 * decrypt. Cipher text is Base64 of RSA/ECB/PKCS1Padding blocks; text longer than one block is
 * split into blocks.
 */
public class RSAHelper {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /** PKCS#1 v1.5 padding takes 11 bytes of each block. */
    private static final int PADDING = 11;

    /** UTF-8 content → Base64 cipher text, with a public key. */
    public static String encrypt(String content, String publicKey) throws Exception {
        Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodeKey(publicKey)));
        byte[] data = crypt(Cipher.ENCRYPT_MODE, key, content.getBytes(StandardCharsets.UTF_8), blockSize(key) - PADDING);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Base64 cipher text → UTF-8 content, with a private key. */
    public static String decrypt(String content, String privateKey) throws Exception {
        Key key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decodeKey(privateKey)));
        byte[] data = crypt(Cipher.DECRYPT_MODE, key, Base64.decode(content, Base64.DEFAULT), blockSize(key));
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, Key key, byte[] input, int chunk) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < input.length; offset += chunk) {
            out.write(cipher.doFinal(input, offset, Math.min(chunk, input.length - offset)));
        }
        return out.toByteArray();
    }

    private static int blockSize(Key key) {
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static byte[] decodeKey(String key) {
        return Base64.decode(key.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT);
    }
}
