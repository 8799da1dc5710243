/*
 * Gives the trace and span ids of the tracer's current span, or null for each when no span is
 * active, and hands errors to that span.
 */
package com.callenor.audit.util;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.Tracer;

/**
 * Reads the ids of Micrometer's current span, and records errors on it.
 */
public class MicrometerAuditTracer implements AuditTracer {

    private final Tracer tracer;

    public MicrometerAuditTracer(Tracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public String currentTraceId() {
        Span span = tracer.currentSpan();
        return span != null ? span.context().traceId() : null;
    }

    @Override
    public String currentSpanId() {
        Span span = tracer.currentSpan();
        return span != null ? span.context().spanId() : null;
    }

    @Override
    public void setCurrentSpanError(Throwable throwable) {
        Span span = tracer.currentSpan();
        // Without an active span the error is dropped instead of failing the caller.
        if (span != null) {
            span.error(throwable);
        }
    }
}
