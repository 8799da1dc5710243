/*
 * Builds the fixtures the audit tests share, so each test can start from a known event and a
 * running StandInServer. The event carries trace and span ids equal to those RecordingTracer
 * reports, which lets tests compare sent headers and written JSON against TRACE_ID and SPAN_ID.
 * The client and publisher configs derive every URI from the server's base URL, so they can only
 * be built after the server has started.
 */
package com.callenor.audit;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.AuditEventLoggerConfig;
import com.callenor.audit.model.AuditEventOutcome;
import com.callenor.audit.model.AuditedAction;
import com.callenor.audit.model.AuditedContext;
import com.callenor.audit.model.AuditedOutcome;
import com.callenor.audit.util.AuditTracer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import standin.StandInServer;

public final class TestSupport {
    public static final String TRACE_ID = "463ac35c9f6413ad48485a3953bb6124";
    public static final String SPAN_ID = "a2fb4a1d1a96d312";

    private TestSupport() {}

    /**
     * Each call builds a fresh event, so a test may change it without affecting others.
     */
    public static AuditEventBody event(String actionUri) {
        return AuditEventBody.builder()
                .action(AuditedAction.builder().uri(actionUri).build())
                .outcome(AuditedOutcome.builder().operationState(AuditEventOutcome.STARTED).build())
                .timestamp(Instant.parse("2026-01-02T03:04:05Z"))
                .context(AuditedContext.builder().traceId(TRACE_ID).spanId(SPAN_ID).build())
                .build();
    }

    /**
     * The appender must be started before it is attached, or it ignores what it receives; the cast
     * assumes Logback backs SLF4J.
     */
    public static ListAppender<ILoggingEvent> captureLogs(Class<?> type) {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(type)).addAppender(appender);
        return appender;
    }

    /**
     * The stand-in services on a free port, with one long-lived and one short-lived client.
     */
    public static StandInServer startStandIn(Path eventsFile) throws Exception {
        // The two clients differ only in token lifetime, so tests can compare a long-lived token
        // with one near expiry; both may only create events.
        ObjectNode settings = (ObjectNode) new ObjectMapper().readTree("""
                {"events-resource": "events",
                 "clients": {
                   "audit-service": {"secret": "s3cret", "scopes": ["events:write"], "token-lifetime-seconds": 3600,
                                     "actions": {"events": ["create"]}},
                   "short-lived": {"secret": "s3cret", "scopes": ["events:write"], "token-lifetime-seconds": 30,
                                   "actions": {"events": ["create"]}}}}""");
        settings.put("events-file", eventsFile.toString());
        // Port 0 lets the server pick a free port, which baseUrl then reports.
        return new StandInServer(settings, 0);
    }

    public static AuditEventLoggerConfig.OAuthClient oAuthClient(StandInServer standIn, String clientId, String secret) {
        // Every URI comes from the server's base URL, so the token, issuer and policy checks all
        // run against that one server.
        return new AuditEventLoggerConfig.OAuthClient(standIn.baseUrl() + "/oauth/token", clientId, secret, "events",
                "events:write", List.of("create"), "events", List.of(standIn.baseUrl()), "audit-tests",
                standIn.baseUrl() + "/policy/evaluate");
    }

    public static AuditEventLoggerConfig.Publisher publisher(String baseUrl) {
        // Both events URIs hang off one base URL, so a single server answers plain and batch
        // posts.
        return new AuditEventLoggerConfig.Publisher(baseUrl + "/events", baseUrl + "/events/batch", 3, 10L);
    }

    /**
     * Fixed ids, and the errors recorded on the span.
     */
    public static class RecordingTracer implements AuditTracer {
        /**
         * Public and mutable so tests can assert which errors were recorded, in order.
         */
        public final List<Throwable> errors = new ArrayList<>();

        @Override
        public String currentTraceId() {
            return TRACE_ID;
        }

        @Override
        public String currentSpanId() {
            return SPAN_ID;
        }

        @Override
        public void setCurrentSpanError(Throwable throwable) {
            errors.add(throwable);
        }
    }
}
