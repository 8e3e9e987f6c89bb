package com.zentalia.lpvr.lpvrexception;

/**
 * A voice-cloud answer that cannot be read.
 */
public class AvsException extends Exception {

    public AvsException(Throwable cause) {
        super(cause);
    }
}
