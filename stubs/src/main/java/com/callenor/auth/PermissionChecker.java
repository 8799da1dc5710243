/*
 * Stand-in for the maker's auth client library, which no registry serves: accepts an access token
 * only when its signature, issuer, audience, expiry and scopes hold and the policy service allows
 * the actions on each resource. Every failure throws.
 */
package com.callenor.auth;

import brave.Span;
import brave.Tracing;

import com.callenor.auth.exception.HttpRequestFailedException;
import com.callenor.auth.model.IssuerInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PermissionChecker {
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final List<IssuerInfo> issuers;
    private final String policyEvaluationRequester;
    private final URI policyEvaluationUri;
    private final Tracing tracing;

    PermissionChecker(List<IssuerInfo> issuers, String policyEvaluationRequester, String policyEvaluationUri,
                      Tracing tracing) {
        this.issuers = issuers;
        this.policyEvaluationRequester = policyEvaluationRequester;
        this.policyEvaluationUri = URI.create(policyEvaluationUri);
        this.tracing = tracing;
    }

    public void checkPermissions(String accessToken, List<String> scopes, Map<String, List<String>> resourceActions) {
        JWTClaimsSet claims = verifiedClaims(accessToken);
        String scopeClaim = (String) claims.getClaim("scope");
        List<String> grantedScopes = scopeClaim == null ? List.of() : Arrays.asList(scopeClaim.split(" "));
        if (!grantedScopes.containsAll(scopes)) {
            throw new SecurityException(String.format("Token grants scopes %s, not all of %s", grantedScopes, scopes));
        }
        if (!isAllowedByPolicy(claims.getSubject(), resourceActions)) {
            throw new SecurityException(String.format("Policy denies %s to %s", resourceActions, claims.getSubject()));
        }
    }

    private JWTClaimsSet verifiedClaims(String accessToken) {
        try {
            SignedJWT jwt = SignedJWT.parse(accessToken);
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            IssuerInfo issuer = issuers.stream()
                    .filter(candidate -> candidate.getIssuerUri().equals(claims.getIssuer()))
                    .findFirst()
                    .orElseThrow(() -> new SecurityException("Untrusted issuer " + claims.getIssuer()));
            JWK key = issuer.getPublicKeyResolver().resolve(jwt.getHeader().getKeyID());
            if (!(key instanceof RSAKey rsaKey) || !jwt.verify(new RSASSAVerifier(rsaKey))) {
                throw new SecurityException("Token signature does not verify against the issuer's keys");
            }
            if (claims.getAudience().stream().noneMatch(issuer.getAllowedAudiences()::contains)) {
                throw new SecurityException("Token audience " + claims.getAudience() + " is not allowed");
            }
            if (claims.getExpirationTime() == null || claims.getExpirationTime().before(new Date())) {
                throw new SecurityException("Token has expired");
            }
            return claims;
        } catch (ParseException | JOSEException ex) {
            throw new SecurityException("Token cannot be read or verified", ex);
        }
    }

    private boolean isAllowedByPolicy(String subject, Map<String, List<String>> resourceActions) {
        Span span = tracing.tracer().nextSpan().name("policy-evaluation").kind(Span.Kind.CLIENT).start();
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(policyEvaluationUri)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(Map.of(
                            "requester", policyEvaluationRequester,
                            "subject", subject,
                            "resources", resourceActions))));
            tracing.propagation().<HttpRequest.Builder>injector(HttpRequest.Builder::header).inject(span.context(), builder);
            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            JsonNode answer = objectMapper.readTree(response.body());
            return answer.path("allowed").booleanValue();
        } catch (IOException | InterruptedException ex) {
            span.error(ex);
            throw new HttpRequestFailedException(String.format("Failed request POST %s", policyEvaluationUri), ex);
        } finally {
            span.finish();
        }
    }
}
