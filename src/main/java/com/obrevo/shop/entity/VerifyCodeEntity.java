package com.obrevo.shop.entity;

/**
 * Reply of /sendCode and /qrLogin: code (0 for /sendCode, 200 for /qrLogin) and msg.
 */
public class VerifyCodeEntity {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
