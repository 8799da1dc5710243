/*
 * Retries failed HTTP calls inside an OkHttp chain with exponential randomized backoff. intercept
 * makes the first call, then, while the response is neither 2xx nor 401, sleeps, closes the
 * previous response and calls again, at most maxNumberOfTries more times. It returns the last
 * response whatever its status.
 */
package com.callenor.audit.client;

import com.callenor.audit.exception.InvalidRetryConfigurationException;

import io.github.resilience4j.core.IntervalFunction;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(RetryInterceptor.class);

    private final Integer maxNumberOfTries;
    private final IntervalFunction backoffFunction;

    public RetryInterceptor(Integer maxNumberOfTries, Long delayBetweenTriesInMillis) {
        validateRetryConfiguration(maxNumberOfTries, delayBetweenTriesInMillis);

        this.maxNumberOfTries = maxNumberOfTries;
        // With multiplier 2 the base wait doubles per retry, so a configured delay of 100 ms gives
        // about 100, 200 and 400 ms before randomization for the first three retries.
        backoffFunction = IntervalFunction.ofExponentialRandomBackoff(delayBetweenTriesInMillis, 2,
                1000);
    }

    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        int tryCount = 0;
        // Unauthorized responses are not retried
        while (!response.isSuccessful() && response.code() != 401 && tryCount < maxNumberOfTries) {
            log.warn("Request [{}] [{}] failed with status [{}] and will be retried.",
                    request.method(),
                    request.url(),
                    response.code());

            // tryCount is incremented before use, so the first retry gets attempt 1; with
            // maxNumberOfTries 3 a request is sent at most four times.
            long expDelay = backoffFunction.apply(++tryCount);
            try {
                TimeUnit.MILLISECONDS.sleep(expDelay);
                response.close();
                response = chain.proceed(request);
            } catch (InterruptedException e) {
                response.close();
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }

        return response;
    }

    private void validateRetryConfiguration(Integer maxNumberOfTries, Long delayBetweenTriesInMillis) {
        // Null arguments fail here with NullPointerException when unboxed.
        if (maxNumberOfTries < 0) {
            throw new InvalidRetryConfigurationException("Max number of retries must be a non-negative number.");
        }

        if (maxNumberOfTries < 1) {
            throw new InvalidRetryConfigurationException("Cannot specify a maximum number of tries less than 1!");
        }

        if (delayBetweenTriesInMillis < 0) {
            throw new InvalidRetryConfigurationException("Delay between retries must be a non-negative Duration.");
        }
    }
}
