/*
 * Stand-in for the Chuanglan Shanyan one-key login SDK (com.chuanglan.shanyan_sdk, not served by
 * any registry): a plain stand-in of the sign-in service with only the members this app calls.
 */
package com.chuanglan.shanyan_sdk.listener;

/** Whether the auth page opened: 1000 when it did, another code (with a message) when not. */
public interface OpenLoginAuthListener {
    void getOpenLoginAuthStatus(int code, String result);
}
