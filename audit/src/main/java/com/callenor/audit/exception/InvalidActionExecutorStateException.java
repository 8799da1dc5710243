/*
 * An unchecked exception raised when the action executor is run without an action.
 */
package com.callenor.audit.exception;

public class InvalidActionExecutorStateException extends RuntimeException {
    public InvalidActionExecutorStateException(String message) {
        super(message);
    }
}
