/*
 * Read-only bean for the captcha reply: its fields have only getters, so whatever fills it must
 * match the field names to the reply's keys.
 */
package com.obrevo.shop.entity;

/**
 * Reply of /app/team/captcha: the captcha token and the encrypted Base64 image.
 */
public class PicCodeEntity {

    private int code;
    private String msg;
    /**
     * Stays null when the reply carries no data object, so callers must check it before reading
     * the token or captcha.
     */
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String token;
        private String captcha;

        public String getToken() {
            return token;
        }

        public String getCaptcha() {
            return captcha;
        }
    }
}
