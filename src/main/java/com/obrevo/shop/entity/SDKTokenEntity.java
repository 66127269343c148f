package com.obrevo.shop.entity;

/**
 * Reply of /app/team/token. Only errcode is mapped (10000 success, 50001 session expired); the
 * "data" object is read from the raw JSON by the callers and handed to MysoftCaller as is.
 */
public class SDKTokenEntity {

    private int errcode;

    public int getErrcode() {
        return errcode;
    }
}
