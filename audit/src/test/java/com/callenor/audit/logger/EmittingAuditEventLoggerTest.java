/*
 * Checks the logger that AuditEventLoggerFactory builds from a list of emitters. One test shows
 * that a throwing emitter does not stop the ones after it, and that the emitters' exceptions come
 * back in emitter order as the suppressed exceptions of one AccumulatedEmitterException. The other
 * shows that an event lacking a context, a trace id or a span id throws NullPointerException and
 * reaches no emitter.
 */
package com.callenor.audit.logger;

import static com.callenor.audit.TestSupport.event;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callenor.audit.emitter.AuditEventLogEmitter;
import com.callenor.audit.exception.AccumulatedEmitterException;
import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.AuditedContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EmittingAuditEventLoggerTest {

    @Test
    void everyEmitterRunsAndFailuresComeBackTogether() {
        List<AuditEventBody> received = new ArrayList<>();
        IllegalStateException first = new IllegalStateException("first");
        IllegalStateException second = new IllegalStateException("second");
        // The collecting emitter sits between the two throwing ones, so the event reaching it
        // proves the logger carried on past the first failure.
        AuditEventLogger logger = AuditEventLoggerFactory.create(List.<AuditEventLogEmitter>of(
                e -> { throw first; }, received::add, e -> { throw second; }));
        AuditEventBody event = event("urn:action:test");

        AccumulatedEmitterException thrown = assertThrows(AccumulatedEmitterException.class, () -> logger.log(event));

        assertEquals(List.of(event), received);
        // The order first, second matches the order of the emitters in the list.
        assertArrayEquals(new Throwable[] {first, second}, thrown.getSuppressed());
    }

    @Test
    void eventsWithoutContextTraceIdOrSpanIdAreRefused() {
        List<AuditEventBody> received = new ArrayList<>();
        AuditEventLogger logger = AuditEventLoggerFactory.create(List.of(received::add));

        // Three refusals: no context at all, a context with only a span id, and one with only a
        // trace id.
        assertThrows(NullPointerException.class, () -> logger.log(AuditEventBody.builder().build()));
        assertThrows(NullPointerException.class, () -> logger.log(AuditEventBody.builder()
                .context(AuditedContext.builder().spanId("span").build()).build()));
        assertThrows(NullPointerException.class, () -> logger.log(AuditEventBody.builder()
                .context(AuditedContext.builder().traceId("trace").build()).build()));
        // None of the refused events may reach the emitter, so the check happens before emitting.
        assertTrue(received.isEmpty());
    }
}
