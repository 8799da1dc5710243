package com.callenor.audit.exception;

/**
 * A request to the events service could not be prepared or did not succeed.
 */
public class HttpRequestFailedException extends RuntimeException {
    public HttpRequestFailedException(String message) {
        super(message);
    }

    public HttpRequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
