/*
 * An unchecked wrapper for a failed audit event serialization that keeps the original cause.
 */
package com.callenor.audit.exception;

public class FailedToWriteJsonException extends RuntimeException {
    public FailedToWriteJsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
