/*
 * Stand-in for OkGo 3's com.lzy.okgo.OkGo (OkGo is not served by any registry): only the members
 * this app calls, built on OkHttp 3.
 */
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.request.GetRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** Entry point: builds requests that run on one shared OkHttpClient. */
public class OkGo {

    /** OkGo's default connect, read and write timeout. */
    public static final long DEFAULT_MILLISECONDS = 60000;

    private static volatile OkGo instance;

    private final OkHttpClient okHttpClient;
    private final Handler delivery;

    private OkGo() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .build();
        delivery = new Handler(Looper.getMainLooper());
    }

    public static OkGo getInstance() {
        if (instance == null) {
            synchronized (OkGo.class) {
                if (instance == null) {
                    instance = new OkGo();
                }
            }
        }
        return instance;
    }

    /** A GET request for url; nothing is sent until execute. */
    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /** The main-thread handler callbacks are delivered on. */
    public Handler getDelivery() {
        return delivery;
    }
}
