/*
 * Fetches an OAuth access token with the client-credentials grant and checks it before returning
 * it. getTokenResponse builds a POST with Basic credentials and resource and scope query
 * parameters, and sendAndReceive sends it and parses the JSON body. getAndValidateResponse then
 * rejects bodies without an access token and asks the PermissionChecker, built in the constructor
 * from the configured issuers and policy endpoint, whether the token grants the configured scopes
 * and actions. Each call makes one request, and no token is kept here.
 */
package com.callenor.audit.client;

import brave.Tracing;

import com.callenor.audit.ObjectMapperFactory;
import com.callenor.audit.exception.InvalidTokenResponseException;
import com.callenor.audit.model.AuditEventLoggerConfig;
import com.callenor.audit.model.TokenResponse;
import com.callenor.auth.PermissionChecker;
import com.callenor.auth.PermissionCheckerFactory;
import com.callenor.auth.exception.HttpRequestFailedException;
import com.callenor.auth.keyresolver.CachingIssuerPubKeyJwksResolver;
import com.callenor.auth.model.IssuerInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AuthHttpClient {
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final ObjectMapper objectMapper = ObjectMapperFactory.create();
    private final AuditEventLoggerConfig.OAuthClient oAuthClientConfig;
    private final PermissionChecker permissionChecker;

    public AuthHttpClient(AuditEventLoggerConfig.OAuthClient oAuthClientConfig, Tracing tracing) {
        this.oAuthClientConfig = oAuthClientConfig;

        // Duplicate issuer URIs are dropped so each issuer gets one entry; every issuer accepts
        // only the configured audience and resolves signing keys through its own caching JWKS
        // resolver.
        List<IssuerInfo> allowedIssuers = oAuthClientConfig.getTokenIssuersUris().stream()
                .distinct()
                .map(issuerUri -> IssuerInfo.IssuerInfoBuilder.builder()
                        .issuerUri(issuerUri)
                        .allowedAudiences(List.of(oAuthClientConfig.getAudience()))
                        .publicKeyResolver(new CachingIssuerPubKeyJwksResolver(issuerUri))
                        .build()
                ).collect(Collectors.toList());

        String policyEvaluationRequester = oAuthClientConfig.getPolicyEvaluationRequester();
        String policyEvaluationUri = oAuthClientConfig.getPolicyEvaluationUri();
        this.permissionChecker = PermissionCheckerFactory.create(allowedIssuers, policyEvaluationRequester, policyEvaluationUri, tracing);
    }

    public TokenResponse getTokenResponse() {
        String credentials = String.format("%s:%s", oAuthClientConfig.getClientId(), oAuthClientConfig.getClientSecret());
        // The client id and secret are joined with a colon and Base64 encoded, using the platform
        // default charset for the bytes.
        String authHeader = String.format("Basic %s", Base64.getEncoder().encodeToString(credentials.getBytes()));
        // Query parameter values are encoded, scopes are space separated
        URI uri = URI.create(String.format("%s?grant_type=client_credentials&resource=%s&scope=%s",
                oAuthClientConfig.getTokenUri(),
                URLEncoder.encode(String.valueOf(oAuthClientConfig.getResource()), StandardCharsets.UTF_8),
                URLEncoder.encode(String.valueOf(oAuthClientConfig.getScopes()), StandardCharsets.UTF_8)));
        // The token URI is used as given with the query appended after a question mark, and the
        // request carries no body.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(uri)
                .header("Authorization", authHeader)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        return getAndValidateResponse(request);
    }

    private TokenResponse getAndValidateResponse(HttpRequest request) {
        // The HTTP status is not looked at here, so an error reply is parsed like any other JSON
        // and is rejected only because it lacks access_token; a body that is the JSON literal null
        // yields null and is rejected the same way.
        Map<String, String> response = sendAndReceive(request, Map.class);
        if (response == null || !response.containsKey("access_token")) {
            throw new InvalidTokenResponseException(String.format("Expected token response instead got response %s",
                    response));
        }

        TokenResponse tokenResponse = objectMapper.convertValue(response, TokenResponse.class);
        // Scopes are split on single spaces, so "read write" becomes two required scopes, and the
        // resource maps to the configured actions; anything the checker throws propagates and no
        // token is returned.
        permissionChecker.checkPermissions(
                tokenResponse.getAccessToken(),
                Arrays.asList(oAuthClientConfig.getScopes().split(" ")),
                Map.of(oAuthClientConfig.getResource(), oAuthClientConfig.getActions())
        );
        return tokenResponse;
    }

    protected <T> T sendAndReceive(HttpRequest request, Class<T> responseType) {
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Interruption and I/O failures, including a body that is not valid JSON, are wrapped
            // in HttpRequestFailedException naming the method and URI.
            return objectMapper.readValue(response.body(), responseType);
        } catch (IOException | InterruptedException ex) {
            throw new HttpRequestFailedException(String.format("Failed request %s %s",
                    request.method(),
                    request.uri()),
                    ex);
        }
    }
}
