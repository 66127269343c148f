package com.zalrevio.core.exception;

/** Shared (external) storage is not mounted, so nothing can be kept there. */
public class NoSdcardException extends Exception {

    public NoSdcardException(String message) {
        super(message);
    }
}
