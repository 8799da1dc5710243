package com.callenor.audit.emitter;

import com.callenor.audit.client.EventsClient;
import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.AuditEventBodyBatch;
import com.callenor.audit.model.AuditEventLoggerConfig;
import com.callenor.audit.util.AuditTracer;

import interceptor.TokenDelegate;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Buffers audit events in memory and publishes them in batches on a cron schedule, with a final
 * flush at shutdown.
 */
public class EventsAuditEventBatchLogEmitter implements AuditEventLogEmitter {
    private static final Logger log = LoggerFactory.getLogger(EventsAuditEventBatchLogEmitter.class);

    private final EventsClient eventsClient;
    private final List<AuditEventBody> events = new ArrayList<>();

    public EventsAuditEventBatchLogEmitter(AuditEventLoggerConfig.Publisher publisherConfig, TokenDelegate tokenDelegate, AuditTracer auditTracer) {
        this(new EventsClient(publisherConfig, tokenDelegate, auditTracer));
    }

    public EventsAuditEventBatchLogEmitter(EventsClient eventsClient) {
        this.eventsClient = Objects.requireNonNull(eventsClient, "eventsHttpClient must not be null");
    }

    @Async
    @Scheduled(cron = "${auditing.scheduling.batch-emit.cron}")
    public void emitBatch() {
        // An empty buffer publishes nothing, so no empty batch is ever sent.
        if (!events.isEmpty()) {
            List<AuditEventBody> batch;
            // Copying and removing under one lock means each buffered event goes into exactly one
            // batch; publishing happens outside the lock, so emit is not blocked during the call.
            synchronized (events) {
                batch = new ArrayList<>(events);
                events.removeAll(batch);
            }
            eventsClient.publishBatch(
                    AuditEventBodyBatch.builder()
                                       .events(batch)
                                       .build());
        }
    }

    @Override
    public void emit(AuditEventBody auditEvent) {
        // Shares the lock used by emitBatch.
        synchronized (events) {
            events.add(auditEvent);
        }
    }

    /**
     * Sends events buffered since the last scheduled run so they are not dropped when the bean is
     * destroyed. The call to emitBatch is made on the bean itself, not through its async proxy, so
     * it runs in the shutting-down thread under the same lock, and no event is sent twice.
     */
    @PreDestroy
    public void emitBatchBeforeShutdown() {
        emitBatch();
    }
}
