/*
 * Stand-in for the Chuanglan Shanyan one-key login SDK (com.chuanglan.shanyan_sdk, not served by
 * any registry): a plain stand-in of the sign-in service with only the members this app calls.
 */
package com.chuanglan.shanyan_sdk.listener;

/**
 * Outcome on the auth page: 1000 with a JSON object {"token": ...} after the login tap, 1011 when
 * the user went back, another code (with a JSON message) when no token could be made.
 */
public interface OneKeyLoginListener {
    void getOneKeyLoginStatus(int code, String result);
}
