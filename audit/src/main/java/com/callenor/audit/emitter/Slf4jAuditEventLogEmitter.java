/*
 * Serializes each audit event to JSON with a writer set up for the given printer style and logs it
 * at info level through SLF4J. A serialization failure is rethrown as FailedToWriteJsonException,
 * tagged with the event's trace id and span id.
 */
package com.callenor.audit.emitter;

import com.callenor.audit.ObjectMapperFactory;
import com.callenor.audit.exception.FailedToWriteJsonException;
import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.JsonPrinterStyle;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slf4jAuditEventLogEmitter implements AuditEventLogEmitter {
    private final Logger logger = LoggerFactory.getLogger(Slf4jAuditEventLogEmitter.class);
    private final ObjectWriter objectWriter;

    public Slf4jAuditEventLogEmitter(JsonPrinterStyle jsonPrinterStyle) {
        this.objectWriter = ObjectMapperFactory.createWrite(jsonPrinterStyle);
    }

    @Override
    public void emit(final AuditEventBody auditEvent) {
        try {
            // Serialization happens before the logging call, so it runs and can fail even when
            // info level is disabled.
            String auditEventJson = objectWriter.writeValueAsString(auditEvent);
            // The "{}" placeholder keeps any braces inside the JSON out of the message pattern.
            logger.info("{}", auditEventJson);
        } catch (JsonProcessingException ex) {
            String errorMessage = String.format("[%s | %s] Could not write JSON from %s",
                auditEvent.getContext().getTraceId(),
                auditEvent.getContext().getSpanId(),
                auditEvent);
            throw new FailedToWriteJsonException(errorMessage, ex);
        }
    }
}
