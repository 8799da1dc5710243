/*
 * Sends audit events through an EventsClient: emit passes each body straight to publish, with no
 * buffering or transformation here.
 */
package com.callenor.audit.emitter;

import com.callenor.audit.client.EventsClient;
import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.AuditEventLoggerConfig;
import com.callenor.audit.util.AuditTracer;

import interceptor.TokenDelegate;

import java.util.Objects;

public class EventsAuditEventLogEmitter implements AuditEventLogEmitter {

    private final EventsClient eventsClient;

    public EventsAuditEventLogEmitter(AuditEventLoggerConfig.Publisher publisherConfig, TokenDelegate tokenDelegate, AuditTracer auditTracer) {
        // Builds the client from config, token delegate and tracer, then delegates so the null
        // check below still runs.
        this(new EventsClient(publisherConfig, tokenDelegate, auditTracer));
    }

    public EventsAuditEventLogEmitter(EventsClient eventsClient) {
        // Fails fast with a NullPointerException when the client is null.
        Objects.requireNonNull(eventsClient, "eventsHttpClient must not be null");
        this.eventsClient = eventsClient;
    }

    @Override
    public void emit(AuditEventBody auditEvent) {
        this.eventsClient.publish(auditEvent);
    }

}
