/*
 * Stand-in for the Chuanglan Shanyan one-key login SDK (com.chuanglan.shanyan_sdk, not served by
 * any registry): a plain stand-in of the sign-in service with only the members this app calls.
 */
package com.chuanglan.shanyan_sdk.listener;

/** Result of OneKeyLoginManager.init: 1022 when one-key login is usable on this device. */
public interface InitListener {
    void getInitStatus(int code, String result);
}
