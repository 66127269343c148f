/*
 * Stand-in for OkGo 3's com.lzy.okgo.model.Response (OkGo is not served by any registry): only
 * the members this app calls.
 */
package com.lzy.okgo.model;

/** Outcome of a request: the converted body, or the failure (with the status of the response if any). */
public final class Response<T> {

    private T body;
    private Throwable throwable;
    private okhttp3.Response rawResponse;

    public static <T> Response<T> success(T body, okhttp3.Response rawResponse) {
        Response<T> response = new Response<>();
        response.body = body;
        response.rawResponse = rawResponse;
        return response;
    }

    public static <T> Response<T> error(okhttp3.Response rawResponse, Throwable throwable) {
        Response<T> response = new Response<>();
        response.rawResponse = rawResponse;
        response.throwable = throwable;
        return response;
    }

    public boolean isSuccessful() {
        return throwable == null;
    }

    public T body() {
        return body;
    }

    /** The HTTP status code, -1 when no response arrived. */
    public int code() {
        return rawResponse == null ? -1 : rawResponse.code();
    }

    /** The HTTP reason phrase, null when no response arrived. */
    public String message() {
        return rawResponse == null ? null : rawResponse.message();
    }

    public Throwable getException() {
        return throwable;
    }
}
