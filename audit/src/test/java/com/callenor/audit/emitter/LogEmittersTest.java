/*
 * Checks the two logging emitters by capturing what they log and parsing it back as JSON. The
 * SLF4J path and the java.util.logging path must carry the same fields, so one helper checks the
 * action, outcome, timestamp, trace id and an extra argument for both.
 */
package com.callenor.audit.emitter;

import static com.callenor.audit.TestSupport.captureLogs;
import static com.callenor.audit.TestSupport.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.JsonPrinterStyle;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LogEmittersTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static AuditEventBody sampleEvent() {
        AuditEventBody event = event("urn:action:read");
        // The extra argument checks that extra_arguments is written as a nested object.
        event.putExtraArgument("item_id", 7);
        return event;
    }

    private static void assertEventJson(String json) throws Exception {
        JsonNode written = MAPPER.readTree(json);
        assertEquals("urn:action:read", written.at("/action/uri").asText());
        assertEquals("started", written.at("/outcome/operation_state").asText());
        // The timestamp must be ISO-8601 text, not a number, as the factory's mappers disable
        // numeric dates.
        assertEquals("2026-01-02T03:04:05Z", written.get("timestamp").asText());
        assertEquals("463ac35c9f6413ad48485a3953bb6124", written.at("/context/trace_id").asText());
        assertEquals(7, written.at("/extra_arguments/item_id").asInt());
    }

    @Test
    void slf4jEmitterWritesIndentedOrOneLineJson() throws Exception {
        ListAppender<ILoggingEvent> logs = captureLogs(Slf4jAuditEventLogEmitter.class);

        new Slf4jAuditEventLogEmitter(JsonPrinterStyle.PRETTY_PRINT).emit(sampleEvent());
        // Both emitters log through the same class logger, so the pretty message comes first and
        // the dense one second.
        new Slf4jAuditEventLogEmitter(JsonPrinterStyle.DENSE_PRINT).emit(sampleEvent());

        String pretty = logs.list.get(0).getFormattedMessage();
        String dense = logs.list.get(1).getFormattedMessage();
        // Only the pretty printer breaks lines; dense output must stay on one line.
        assertTrue(pretty.contains("\n"));
        assertFalse(dense.contains("\n"));
        assertEventJson(pretty);
        assertEventJson(dense);
    }

    @Test
    void airliftEmitterWritesTheEventThroughAirliftsLogger() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        // The handler sits on the java.util.logging logger with the emitter's class name, which is
        // where Airlift's logger writes.
        Logger.getLogger(AirliftAuditEventLogEmitter.class.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });

        new AirliftAuditEventLogEmitter(JsonPrinterStyle.DENSE_PRINT).emit(sampleEvent());

        // Exactly one record means the event is logged once, with its JSON as the raw message.
        assertEquals(1, records.size());
        assertFalse(records.get(0).getMessage().contains("\n"));
        assertEventJson(records.get(0).getMessage());
    }
}
