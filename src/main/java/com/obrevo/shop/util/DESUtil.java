package com.obrevo.shop.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES decryption of server data (the picture captcha).
 * Scheme: DES/ECB/PKCS5Padding, key = the first 8 UTF-8 bytes of the key string,
 * cipher text Base64-encoded, plain text UTF-8.
 */
public class DESUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String decrypt(String key, String cipherText) throws Exception {
        DESKeySpec keySpec = new DESKeySpec(key.getBytes(UTF_8));
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] plain = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
        return new String(plain, UTF_8);
    }
}
