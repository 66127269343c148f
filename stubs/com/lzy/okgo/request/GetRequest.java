/*
 * Stand-in for OkGo 3's com.lzy.okgo.request.GetRequest (OkGo is not served by any registry).
 */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

/** A GET request. */
public class GetRequest<T> extends Request<T, GetRequest<T>> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request generateRequest() {
        return newBuilder().get().build();
    }
}
