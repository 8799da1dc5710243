package com.callenor.audit.exception;

/**
 * The token endpoint answered without an access token.
 */
public class InvalidTokenResponseException extends RuntimeException {
    public InvalidTokenResponseException(String message) {
        super(message);
    }
}
