package com.callenor.audit.model;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuditEventLoggerConfig {
    /**
     * The no-args constructor leaves pretty printing on unless a caller sets another style.
     */
    private JsonPrinterStyle jsonPrinterStyle = JsonPrinterStyle.PRETTY_PRINT;

    /**
     * The client-credentials grant that fetches tokens for the events service, and what the token
     * must allow: scopes are one space-separated string, actions apply to the resource.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OAuthClient {
        private String tokenUri;
        private String clientId;
        private String clientSecret;
        private String resource;
        private String scopes;
        private List<String> actions;
        private String audience;
        private List<String> tokenIssuersUris;
        private String policyEvaluationRequester;
        private String policyEvaluationUri;

        public void validate() {
            Objects.requireNonNull(tokenUri, "tokenUri must not be null");
            Objects.requireNonNull(clientId, "clientId must not be null");
            Objects.requireNonNull(clientSecret, "clientSecret must not be null");
            Objects.requireNonNull(resource, "resource must not be null");
            Objects.requireNonNull(scopes, "scopes must not be null");
            Objects.requireNonNull(actions, "actions must not be null");
            Objects.requireNonNull(audience, "audience must not be null");
            Objects.requireNonNull(tokenIssuersUris, "tokenIssuersUris must not be null");
            Objects.requireNonNull(policyEvaluationRequester, "policyEvaluationRequester must not be null");
            Objects.requireNonNull(policyEvaluationUri, "policyEvaluationUri must not be null");
        }
    }

    /**
     * Where events are posted, one at a time or in batches, and how failed posts are retried.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Publisher {
        private String eventsUri;
        private String eventsBatchUri;
        private Integer giveUpAfter;
        private Long delayBetweenTriesInMillis;
    }
}
