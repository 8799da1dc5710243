/*
 * Serializes each audit event to JSON with a writer set up for the given printer style and writes
 * it as one info line through Airlift's logger. If serialization fails, a
 * FailedToWriteJsonException is thrown whose message carries the event's trace id and span id.
 */
package com.callenor.audit.emitter;

import com.callenor.audit.ObjectMapperFactory;
import com.callenor.audit.exception.FailedToWriteJsonException;
import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.JsonPrinterStyle;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;

import io.airlift.log.Logger;

public class AirliftAuditEventLogEmitter implements AuditEventLogEmitter {
    private final Logger logger = Logger.get(AirliftAuditEventLogEmitter.class);
    private final ObjectWriter objectWriter;

    public AirliftAuditEventLogEmitter(JsonPrinterStyle jsonPrinterStyle) {
        this.objectWriter = ObjectMapperFactory.createWrite(jsonPrinterStyle);
    }

    @Override
    public void emit(final AuditEventBody auditEvent) {
        try {
            // The JSON is passed as an argument to "%s" so percent signs inside it are not read as
            // format specifiers.
            logger.info("%s", objectWriter.writeValueAsString(auditEvent));
        } catch (JsonProcessingException e) {
            String errorMessage = String.format("[%s | %s] Could not write JSON from %s",
                auditEvent.getContext().getTraceId(),
                auditEvent.getContext().getSpanId(),
                auditEvent);
            throw new FailedToWriteJsonException(errorMessage, e);
        }
    }
}
