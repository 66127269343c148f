package com.zalrevio.library_photo.event;

/**
 * A camera, album or edit outcome posted on the EventBus: code 0 with a result, otherwise an
 * error code (1001 bad arguments, -1 failure, 999 cancelled) and message.
 */
public class BaseEvent<T> {

    private int code;

    private String message;

    private T result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
