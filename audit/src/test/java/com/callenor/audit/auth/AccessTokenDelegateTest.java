/*
 * Runs AccessTokenDelegate against one StandInServer started for the whole class, checking that
 * tokens are fetched, checked and cached, that tokens near expiry are renewed, and that bad
 * answers or mismatched claims are refused. The server is shared, so no test may rely on tokens
 * another test fetched.
 */
package com.callenor.audit.auth;

import static com.callenor.audit.TestSupport.oAuthClient;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import brave.Tracing;

import com.callenor.audit.TestSupport;
import com.callenor.audit.exception.InvalidTokenResponseException;
import com.callenor.audit.model.AuditEventLoggerConfig;
import com.nimbusds.jwt.SignedJWT;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class AccessTokenDelegateTest {
    /**
     * A default Brave Tracing instance is enough for the delegate; no spans are inspected.
     */
    private static final Tracing TRACING = Tracing.newBuilder().build();
    private static StandInServer standIn;

    @BeforeAll
    static void startStandIn(@TempDir Path dir) throws Exception {
        standIn = TestSupport.startStandIn(dir.resolve("events.jsonl"));
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    @Test
    void getsACheckedTokenAndReusesItUntilANewOneIsAskedFor() throws Exception {
        AccessTokenDelegate delegate = new AccessTokenDelegate(oAuthClient(standIn, "audit-service", "s3cret"), TRACING);

        String token = delegate.getCurrentToken();

        assertEquals("audit-service", SignedJWT.parse(token).getJWTClaimsSet().getSubject());
        assertEquals(List.of("events"), SignedJWT.parse(token).getJWTClaimsSet().getAudience());
        // A second call returns the cached token, while getNewToken fetches a different one.
        assertEquals(token, delegate.getCurrentToken());
        assertNotEquals(token, delegate.getNewToken());
    }

    @Test
    void aTokenWithinAMinuteOfExpiryIsRenewed() {
        AccessTokenDelegate delegate = new AccessTokenDelegate(oAuthClient(standIn, "short-lived", "s3cret"), TRACING);

        // This client's tokens last 30 seconds, inside the one-minute renewal margin, so the
        // second call fetches a new token.
        assertNotEquals(delegate.getCurrentToken(), delegate.getCurrentToken());
    }

    @Test
    void refusesAnAnswerWithoutTokenAndATokenThatFailsTheCheck() {
        AccessTokenDelegate wrongSecret = new AccessTokenDelegate(oAuthClient(standIn, "audit-service", "wrong"), TRACING);
        // With a wrong secret the answer holds no access token, reported as
        // InvalidTokenResponseException.
        assertThrows(InvalidTokenResponseException.class, wrongSecret::getCurrentToken);

        AuditEventLoggerConfig.OAuthClient deniedAction = oAuthClient(standIn, "audit-service", "s3cret");
        // The client is granted only create, so also asking for delete fails the token check.
        deniedAction.setActions(List.of("create", "delete"));
        assertThrows(SecurityException.class, new AccessTokenDelegate(deniedAction, TRACING)::getCurrentToken);

        AuditEventLoggerConfig.OAuthClient otherAudience = oAuthClient(standIn, "audit-service", "s3cret");
        otherAudience.setAudience("billing");
        assertThrows(SecurityException.class, new AccessTokenDelegate(otherAudience, TRACING)::getCurrentToken);

        AuditEventLoggerConfig.OAuthClient untrustedIssuer = oAuthClient(standIn, "audit-service", "s3cret");
        // Only listed issuers are trusted, and a port-1 URI can't match the server that issued the
        // token.
        untrustedIssuer.setTokenIssuersUris(List.of("http://localhost:1"));
        assertThrows(SecurityException.class, new AccessTokenDelegate(untrustedIssuer, TRACING)::getCurrentToken);
    }

    @Test
    void aMissingSettingIsNamed() {
        AuditEventLoggerConfig.OAuthClient config = oAuthClient(standIn, "audit-service", "s3cret");
        config.setPolicyEvaluationUri(null);

        // Construction fails at once, before any token request, and the message names the missing
        // field.
        assertEquals("policyEvaluationUri must not be null",
                assertThrows(NullPointerException.class, () -> new AccessTokenDelegate(config, TRACING)).getMessage());
    }
}
