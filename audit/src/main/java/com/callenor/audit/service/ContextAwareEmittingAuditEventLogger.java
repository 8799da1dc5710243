/*
 * Fills in missing audit-event fields from the runtime context, then hands the event to the parent
 * logger's emitters. Each log call builds a default context from the tracing span of the current
 * Micrometer observation. It copies the trace and span ids into the event only where they are
 * absent, and stamps the current time and the supplied principal where those are null. It then
 * tags the current observation with the event's action and resource URIs and delegates to
 * super.log. The event object is changed in place, so the caller sees the filled values
 * afterwards.
 */
package com.callenor.audit.service;

import com.callenor.audit.emitter.AuditEventLogEmitter;
import com.callenor.audit.logger.EmittingAuditEventLogger;
import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.AuditedContext;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;
import io.micrometer.tracing.handler.TracingObservationHandler;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * An implementation of {@link AuditEventLogger} that delegates to a list of {@link AuditEventLogEmitter
 * AuditEventLogEmitters},
 * but enriches audit entries with principal information from a provided {@link AuditedPrincipalSupplier}, and
 * tracing information from Micrometer's tracing system.
 */
public class ContextAwareEmittingAuditEventLogger extends EmittingAuditEventLogger {

    /**
     * Consulted only when the event carries no principal, so get is called at most once per logged
     * event.
     */
    private final AuditedPrincipalSupplier auditedPrincipalSupplier;
    private final ObservationRegistry observationRegistry;

    /**
     * Creates a new {@link ContextAwareEmittingAuditEventLogger AuditEventLogger} with the given list of {@link
     * AuditEventLogEmitter}, {@link AuditedPrincipalSupplier} and {@link ObservationRegistry}.
     *
     * @param emitters                   a list of {@link AuditEventLogEmitter}
     * @param auditedPrincipalSupplier   an {@link AuditedPrincipalSupplier}
     * @param observationRegistry        {@link ObservationRegistry Micrometer's ObservationRegistry}
     */
    public ContextAwareEmittingAuditEventLogger(List<AuditEventLogEmitter> emitters,
                                                AuditedPrincipalSupplier auditedPrincipalSupplier,
                                                ObservationRegistry observationRegistry) {
        super(emitters);
        this.auditedPrincipalSupplier = auditedPrincipalSupplier;
        this.observationRegistry = observationRegistry;

    }

    @Override
    public void log(AuditEventBody auditEvent) {
        // Built on every call, even when the event already has a context, because its ids fill
        // single null fields below; with no current observation both of its ids are null.
        AuditedContext defaultContext = defaultContext();

        if (auditEvent.getContext() == null) {
            auditEvent.setContext(defaultContext);
        } else {
            // An existing context keeps the ids it already has, so a trace id supplied by the
            // caller is never overwritten; only null ids are taken from the current span.
            if (auditEvent.getContext().getSpanId() == null) {
                auditEvent.getContext().setSpanId(defaultContext.getSpanId());
            }
            if (auditEvent.getContext().getTraceId() == null) {
                auditEvent.getContext().setTraceId(defaultContext.getTraceId());
            }
        }

        if (auditEvent.getTimestamp() == null) {
            auditEvent.setTimestamp(Instant.now());
        }

        if (auditEvent.getPrincipal() == null) {
            auditEvent.setPrincipal(auditedPrincipalSupplier.get());
        }

        // With no current observation nothing is tagged; otherwise both keys are added, with
        // "(undefined)" when the action or resource, or its URI, is null.
        Optional.ofNullable(observationRegistry.getCurrentObservation())
                .ifPresent(obs -> obs.highCardinalityKeyValue(
                        "actionUri",
                        Optional.ofNullable(auditEvent.getAction())
                                .flatMap(action -> Optional.ofNullable(action.getUri()))
                                .orElse("(undefined)")
                )
                        .highCardinalityKeyValue(
                                "resourceUri",
                                Optional.ofNullable(auditEvent.getResource())
                                        .flatMap(resource -> Optional.ofNullable(resource.getUri()))
                                        .orElse("(undefined)")
                        )
                );

        // Runs last so the emitters receive the enriched event.
        super.log(auditEvent);
    }

    private AuditedContext defaultContext() {
        AuditedContext.AuditedContextBuilder builder = AuditedContext.builder();
        // The ids come from the TracingContext that Micrometer's tracing handler attaches; if the
        // observation has none, the builder stays empty.
        Observation currentObservation = observationRegistry.getCurrentObservation();
        if (currentObservation != null) {
            TracingObservationHandler.TracingContext tracingContext = currentObservation.getContext()
                    .get(TracingObservationHandler.TracingContext.class);

            if (tracingContext != null) {
                builder
                        .traceId(tracingContext.getSpan().context().traceId())
                        .spanId(tracingContext.getSpan().context().spanId());
            }

        }
        return builder.build();
    }
}
