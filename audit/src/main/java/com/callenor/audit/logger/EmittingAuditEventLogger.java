/*
 * Sends one audit event to every configured emitter in list order. A failing emitter does not stop
 * the ones after it. After all have run, the failures are raised together as one
 * AccumulatedEmitterException, each attached as a suppressed exception in emitter order.
 */
package com.callenor.audit.logger;

import com.callenor.audit.emitter.AuditEventLogEmitter;
import com.callenor.audit.exception.AccumulatedEmitterException;
import com.callenor.audit.model.AuditEventBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class EmittingAuditEventLogger implements AuditEventLogger {
    private final List<AuditEventLogEmitter> emitters;
    public List<AuditEventLogEmitter> getEmitters() {
        // Callers get a read-only view, but it still reflects the backing list.
        return Collections.unmodifiableList(emitters);
    }
    public EmittingAuditEventLogger(final List<AuditEventLogEmitter> emitters) {
        if (emitters == null || emitters.isEmpty()) {
            throw new IllegalArgumentException("emitters must not be null or empty");
        }
        // The caller's list is kept itself, not a copy, so later changes to it change which
        // emitters run.
        this.emitters = emitters;
    }

    @Override
    public void log(final AuditEventBody auditEvent) {
        // All checks run before any emitter, so an event without a trace id or span id emits
        // nothing.
        Objects.requireNonNull(auditEvent, "auditEvent must not be null");
        Objects.requireNonNull(auditEvent.getContext().getTraceId(),
                "auditEvent trace id must not be null");
        Objects.requireNonNull(auditEvent.getContext().getSpanId(),
                "auditEvent span id must not be null");

        final List<Throwable> accumulatedExceptions = new ArrayList<>();
        emitters.forEach(emitter -> {
            try {
                emitter.emit(auditEvent);
            } catch (Exception ex) {
                accumulatedExceptions.add(ex);
            }
        });

        if (!accumulatedExceptions.isEmpty()) {
            final AccumulatedEmitterException accumulatedException =
                    new AccumulatedEmitterException("Got exceptions during emitting logs");
            accumulatedExceptions.forEach(accumulatedException::addSuppressed);
            throw accumulatedException;
        }
    }
}
