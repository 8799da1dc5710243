/*
 * Caches one OAuth access token fetched through AuthHttpClient and hands it to callers through the
 * TokenDelegate methods. getAccessToken fetches on first use and fetches again once the token is
 * within a minute of its stated expiry, while getNewToken always fetches first. The token and its
 * fetch time are shared state that only refreshAccessToken writes, and both paths synchronize on
 * this instance.
 */
package com.callenor.audit.auth;

import brave.Tracing;

import com.callenor.audit.client.AuthHttpClient;
import com.callenor.audit.model.AuditEventLoggerConfig;
import com.callenor.audit.model.TokenResponse;

import interceptor.TokenDelegate;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessTokenDelegate implements TokenDelegate {

    private static final Logger log = LoggerFactory.getLogger(AccessTokenDelegate.class);

    /**
     * Refresh margin: a token valid for 3600 seconds fetched at time T is replaced on the first
     * call after T plus 3540 seconds.
     */
    private static final Duration TOKEN_VALIDITY_BUFFER = Duration.ofSeconds(60);

    private final AuthHttpClient authHttpClient;

    private TokenResponse tokenResponse;

    private Instant tokenRetrievedAt;

    public AccessTokenDelegate(AuditEventLoggerConfig.OAuthClient oAuthClientConfig, Tracing tracing) {
        Objects.requireNonNull(oAuthClientConfig);
        oAuthClientConfig.validate();
        this.authHttpClient = new AuthHttpClient(oAuthClientConfig, tracing);
    }

    public String getCurrentToken() {
        return getAccessToken();
    }

    @Override
    public String getNewToken() {
        refreshAccessToken();
        return getAccessToken();
    }

    private synchronized String getAccessToken() {
        if (tokenResponse == null) {
            refreshAccessToken();
        }
        // If tokenResponse has expired, then generate new one and also refresh the tokenRetrievedAt
        // or If tokenResponse and tokenRetrievedAt will expire in next 1 minute, can call to the auth server to obtain a
        // new access token earlier to avoid error
        else if (tokenRetrievedAt.plusSeconds(tokenResponse.getExpiryInSeconds())
                        .minus(TOKEN_VALIDITY_BUFFER)
                        .isBefore(Instant.now())) {
            log.debug("Access token has expired, or will be expiring within the buffer window. Refreshing token now");
            refreshAccessToken();
        }
        return tokenResponse.getAccessToken();
    }

    /**
     * Both fields are assigned only after getTokenResponse returns, so a failed fetch throws to
     * the caller and leaves the previous token and time in place.
     */
    private synchronized void refreshAccessToken() {
        this.tokenResponse = authHttpClient.getTokenResponse();
        this.tokenRetrievedAt = Instant.now();
        log.debug("Successfully retrieved access token");
    }
}
