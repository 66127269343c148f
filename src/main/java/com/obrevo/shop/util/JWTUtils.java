package com.obrevo.shop.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * JWT 解码工具
 */
public class JWTUtils {

    /**
     * jwt  解码
     *
     * @param token  = "header.payload.signature"
     * @return Decode Body
     */
    public static String decoded(String token) {
        // Returns null when the token is null, has no second segment or fails to decode; the
        // exception is logged instead of thrown.
        String payload = null;
        try {
            String[] split = token.split("\\.");
            // The payload is the second dot-separated segment; the header and signature are
            // ignored and the signature is never checked.
            payload = getJson(split[1]);
        }catch (Exception e){
            LogUtil.e("JWT_DECODED Body exception");
        }
        LogUtil.d("JWT_DECODED Body: " + payload);
        return payload;
    }

    /**
     * 获取json字符串
     *
     * @param encoded  String
     * @return 解码后的json字符串
     */
    private static String getJson(String encoded) throws UnsupportedEncodingException {
        return new String(decode(encoded), "UTF-8");
    }

    /**
     * 按 URL 安全的 Base64 解码字符串
     *
     * @param encoded String
     * @return decode  byte[]
     */
    private static byte[] decode(String encoded) {
        // JWT segments use the URL-safe alphabet, so '-' and '_' have to be decoded as '+' and
        // '/'.
        return Base64.decode(encoded, Base64.URL_SAFE);
    }

    /**
     * True only when the decoded payload text contains "qrCodeId"; a null or undecodable token
     * gives false.
     */
    public static boolean isPcLoginQrcode(String token){
        String decoded = decoded(token);
        if (TextUtils.isEmpty(decoded)){
            return false;
        }else {
            return decoded.contains("qrCodeId");
        }
    }
}
