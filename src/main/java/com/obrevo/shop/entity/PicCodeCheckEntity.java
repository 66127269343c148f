package com.obrevo.shop.entity;

/**
 * Reply of /app/team/checkCaptcha: code 0 means the captcha passed and the code was sent.
 */
public class PicCodeCheckEntity {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
