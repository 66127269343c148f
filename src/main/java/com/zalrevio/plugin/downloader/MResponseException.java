package com.zalrevio.plugin.downloader;

import com.zalrevio.core.base.CallbackWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error a data feed reports in place of its result ("errCode" and/or "errMsg" at its top
 * level); sent to JS in the plugins' error shape {"code","message"}, the code as the feed gave it
 * (-1 when it gave none).
 */
public class MResponseException extends Exception {

    private String errCode;
    private String errMsg;

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    @Override
    public String getMessage() {
        return "errCode:" + errCode + ", errMsg:" + errMsg;
    }

    public JSONObject toJson() {
        JSONObject json = CallbackWrapper.errorJson(CallbackWrapper.ERROR_DEFAULT, errMsg);
        if (errCode != null) {
            try {
                json.put("code", errCode);
            } catch (JSONException ignored) {
                // a string value under a string key cannot fail
            }
        }
        return json;
    }
}
