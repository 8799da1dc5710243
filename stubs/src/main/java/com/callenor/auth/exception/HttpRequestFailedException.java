/*
 * Stand-in for the maker's auth client library, which no registry serves: an HTTP call to the
 * token issuer, its published keys or the policy service failed.
 */
package com.callenor.auth.exception;

public class HttpRequestFailedException extends RuntimeException {
    public HttpRequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
