/*
 * An unchecked exception with only a message; per-emitter failures are attached to it as
 * suppressed exceptions.
 */
package com.callenor.audit.exception;

public class AccumulatedEmitterException extends RuntimeException {
    public AccumulatedEmitterException(String message) {
        super(message);
    }
}
