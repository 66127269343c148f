package com.zalrevio.core.exception;

/** Shared (external) storage is mounted but has too little free space left. */
public class SdcardNoSpaceException extends Exception {

    public SdcardNoSpaceException(String message) {
        super(message);
    }
}
