package com.obrevo.shop.entity;

/**
 * Plain reply of the team endpoints (updatePhone, delSuppTeam, changeAdmin): code 0 means success.
 */
public class ResultEntity {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
