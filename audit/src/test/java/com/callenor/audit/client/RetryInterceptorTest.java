/*
 * Checks that RetryInterceptor's constructor refuses a try count below one and a negative delay.
 */
package com.callenor.audit.client;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.callenor.audit.exception.InvalidRetryConfigurationException;

import org.junit.jupiter.api.Test;

class RetryInterceptorTest {

    @Test
    void refusesFewerThanOneTryOrANegativeDelay() {
        // The first argument counts tries, so both -1 and 0 fall below the minimum of one.
        assertThrows(InvalidRetryConfigurationException.class, () -> new RetryInterceptor(-1, 10L));
        assertThrows(InvalidRetryConfigurationException.class, () -> new RetryInterceptor(0, 10L));
        assertThrows(InvalidRetryConfigurationException.class, () -> new RetryInterceptor(3, -1L));
    }
}
