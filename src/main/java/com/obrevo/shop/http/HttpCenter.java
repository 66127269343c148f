package com.obrevo.shop.http;

import android.text.TextUtils;

import com.obrevo.shop.app.MyApplication;
import com.obrevo.shop.util.LogUtil;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP entry point over xUtils3; replies come back as the raw body on the main thread.
 * Session: every request (get, post, postWithParams) carries MyApplication.token, when one is
 * set, in the "token" request header. Endpoints that send no token (captcha, getDetail,
 * switchToSupplier, delSuppTeam, updatePhone, the legacy order list...) are authenticated this
 * way; a header never clashes with request fields that are themselves named "token" (captcha
 * token, /qrLogin token). userId/phone are not added: DataInterface puts them where needed.
 */
public class HttpCenter {

    private static volatile HttpCenter sInstance;

    /**
     * Replies to a request; requestCode is the mark the request was sent with.
     */
    public interface XCallBack {
        void onSuccess(String result, int requestCode);

        void onError(Throwable ex, int requestCode);

        void onCancelled(int requestCode);
    }

    private HttpCenter() {
    }

    public static HttpCenter getInstance() {
        if (sInstance == null) {
            synchronized (HttpCenter.class) {
                if (sInstance == null) {
                    sInstance = new HttpCenter();
                }
            }
        }
        return sInstance;
    }

    /**
     * GET; params become the query string.
     */
    public void get(String url, HashMap<String, Object> params, XCallBack xCallBack, int requestCode) {
        RequestParams requestParams = new RequestParams(url);
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    requestParams.addQueryStringParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        attachSession(requestParams);
        x.http().get(requestParams, new ResultCallback(xCallBack, requestCode));
    }

    /**
     * POST with form fields (application/x-www-form-urlencoded).
     */
    public void post(String url, HashMap<String, Object> params, XCallBack xCallBack, int requestCode) {
        RequestParams requestParams = new RequestParams(url);
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    requestParams.addBodyParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        attachSession(requestParams);
        x.http().post(requestParams, new ResultCallback(xCallBack, requestCode));
    }

    /**
     * POST with the params as one JSON object body (application/json). Integer values stay
     * numbers, JSONObject values stay nested objects and null values go as JSON null.
     */
    public void postWithParams(String url, HashMap<String, Object> params, XCallBack xCallBack, int requestCode) {
        RequestParams requestParams = new RequestParams(url);
        requestParams.setAsJsonContent(true);
        JSONObject body = params == null ? new JSONObject() : new JSONObject(params);
        requestParams.setBodyContent(body.toString());
        attachSession(requestParams);
        x.http().post(requestParams, new ResultCallback(xCallBack, requestCode));
    }

    private void attachSession(RequestParams requestParams) {
        if (!TextUtils.isEmpty(MyApplication.token)) {
            requestParams.setHeader("token", MyApplication.token);
        }
    }

    /**
     * Forwards the xUtils result to the XCallBack with the request mark.
     */
    private static class ResultCallback implements Callback.CommonCallback<String> {
        private final XCallBack mXCallBack;
        private final int mRequestCode;

        ResultCallback(XCallBack xCallBack, int requestCode) {
            mXCallBack = xCallBack;
            mRequestCode = requestCode;
        }

        @Override
        public void onSuccess(String result) {
            if (mXCallBack != null) {
                mXCallBack.onSuccess(result, mRequestCode);
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            LogUtil.e("request " + mRequestCode + " failed: " + ex);
            if (mXCallBack != null) {
                mXCallBack.onError(ex, mRequestCode);
            }
        }

        @Override
        public void onCancelled(CancelledException cex) {
            if (mXCallBack != null) {
                mXCallBack.onCancelled(mRequestCode);
            }
        }

        @Override
        public void onFinished() {
        }
    }
}
