package com.zalrevio.library_webview.bean;

/**
 * The outcome of a share as JS gets it: the share plugin's result code and the share target
 * (ShareItem types 1-6).
 */
public class ShareResult {

    private int code;
    private int shareType;

    public void setCode(int code) {
        this.code = code;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }
}
