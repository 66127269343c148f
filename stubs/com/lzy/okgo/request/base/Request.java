/*
 * Stand-in for OkGo 3's com.lzy.okgo.request.base.Request (OkGo is not served by any registry):
 * only the members this app calls.
 */
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;

/**
 * Base of the request builders. execute() runs synchronously on the calling thread;
 * execute(Callback) runs on OkHttp's thread pool and delivers every callback on the main thread:
 * onStart before the call, then onSuccess or onError, then onFinish.
 */
@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {

    protected final String url;
    protected Object tag;

    protected Request(String url) {
        this.url = url;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    protected okhttp3.Request.Builder newBuilder() {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url);
        if (tag != null) {
            builder.tag(tag);
        }
        return builder;
    }

    protected abstract okhttp3.Request generateRequest();

    /** Sends the request and returns the raw response; the caller closes its body. */
    public okhttp3.Response execute() throws IOException {
        return OkGo.getInstance().getOkHttpClient().newCall(generateRequest()).execute();
    }

    public void execute(final Callback<T> callback) {
        final Request<T, R> request = this;
        final okhttp3.Request okRequest;
        try {
            okRequest = generateRequest();
        } catch (final Exception e) {
            // A malformed url fails here; it is reported like any other failure.
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart(request);
                    callback.onError(Response.<T>error(null, e));
                    callback.onFinish();
                }
            });
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStart(request);
                OkGo.getInstance().getOkHttpClient().newCall(okRequest).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        deliver(callback, Response.<T>error(null, e));
                    }

                    @Override
                    public void onResponse(Call call, okhttp3.Response rawResponse) {
                        try {
                            if (!rawResponse.isSuccessful()) {
                                deliver(callback, Response.<T>error(rawResponse,
                                        new IOException("HTTP " + rawResponse.code())));
                                return;
                            }
                            T body = callback.convertResponse(rawResponse);
                            deliver(callback, Response.success(body, rawResponse));
                        } catch (Throwable throwable) {
                            deliver(callback, Response.<T>error(rawResponse, throwable));
                        } finally {
                            rawResponse.close();
                        }
                    }
                });
            }
        });
    }

    private void deliver(final Callback<T> callback, final Response<T> response) {
        post(new Runnable() {
            @Override
            public void run() {
                if (response.isSuccessful()) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
                callback.onFinish();
            }
        });
    }

    private static void post(Runnable runnable) {
        OkGo.getInstance().getDelivery().post(runnable);
    }
}
