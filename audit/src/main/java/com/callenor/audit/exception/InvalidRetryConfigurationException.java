/*
 * Unchecked exception for an invalid retry configuration, carrying only a message.
 */
package com.callenor.audit.exception;

public class InvalidRetryConfigurationException extends RuntimeException {
    public InvalidRetryConfigurationException(String message) {
        super(message);
    }
}
