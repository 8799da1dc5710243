package com.callenor.audit;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.AuditEventOutcome;
import com.callenor.audit.model.AuditedAction;
import com.callenor.audit.model.AuditedContext;
import com.callenor.audit.model.AuditedOutcome;

import java.time.Instant;

import org.slf4j.LoggerFactory;

public final class TestSupport {
    public static final String TRACE_ID = "463ac35c9f6413ad48485a3953bb6124";
    public static final String SPAN_ID = "a2fb4a1d1a96d312";

    private TestSupport() {}

    public static AuditEventBody event(String actionUri) {
        return AuditEventBody.builder()
                .action(AuditedAction.builder().uri(actionUri).build())
                .outcome(AuditedOutcome.builder().operationState(AuditEventOutcome.STARTED).build())
                .timestamp(Instant.parse("2026-01-02T03:04:05Z"))
                .context(AuditedContext.builder().traceId(TRACE_ID).spanId(SPAN_ID).build())
                .build();
    }

    public static ListAppender<ILoggingEvent> captureLogs(Class<?> type) {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(type)).addAppender(appender);
        return appender;
    }
}
