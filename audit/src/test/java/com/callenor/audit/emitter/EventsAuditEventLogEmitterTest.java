/*
 * Runs EventsAuditEventLogEmitter and EventsClient against two servers: a StandInServer that
 * issues tokens and stores events in a file, and a MockWebServer whose queued answers let tests
 * count requests and read their headers. Each test gets a fresh pair of servers and a fresh
 * directory, since the events file grows with every stored event and MockWebServer serves its
 * queue in order. Failed sends don't escape emit; they show up as a log line or as an error
 * recorded on the tracer.
 */
package com.callenor.audit.emitter;

import static com.callenor.audit.TestSupport.captureLogs;
import static com.callenor.audit.TestSupport.event;
import static com.callenor.audit.TestSupport.oAuthClient;
import static com.callenor.audit.TestSupport.publisher;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brave.Tracing;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.callenor.audit.TestSupport;
import com.callenor.audit.auth.AccessTokenDelegate;
import com.callenor.audit.client.EventsClient;
import com.callenor.audit.exception.HttpRequestFailedException;
import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.AuditEventBodyBatch;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class EventsAuditEventLogEmitterTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    Path dir;
    private StandInServer standIn;
    private AccessTokenDelegate tokenDelegate;
    /**
     * Shared with the emitter, so a test can read the errors it recorded.
     */
    private final TestSupport.RecordingTracer tracer = new TestSupport.RecordingTracer();
    private final MockWebServer eventsService = new MockWebServer();

    @BeforeEach
    void start() throws Exception {
        standIn = TestSupport.startStandIn(dir.resolve("events.jsonl"));
        // Tokens always come from the StandInServer, even when events go to the MockWebServer.
        tokenDelegate = new AccessTokenDelegate(oAuthClient(standIn, "audit-service", "s3cret"), Tracing.newBuilder().build());
        eventsService.start();
    }

    @AfterEach
    void stop() throws Exception {
        standIn.stop();
        eventsService.shutdown();
    }

    private String eventsServiceUrl() {
        // MockWebServer's root URL ends in a slash, removed so that appending /events gives a
        // single slash.
        return eventsService.url("").toString().replaceAll("/$", "");
    }

    @Test
    void postsEachEventToTheEventsServiceWhichStoresIt() throws Exception {
        ListAppender<ILoggingEvent> logs = captureLogs(EventsClient.class);
        EventsAuditEventLogEmitter emitter = new EventsAuditEventLogEmitter(publisher(standIn.baseUrl()), tokenDelegate, tracer);
        // The second emit must not throw: the test expects only the first event in the file and a
        // log line naming the incomplete action.
        AuditEventBody withoutOutcome = event("urn:action:incomplete");
        withoutOutcome.setOutcome(null);

        emitter.emit(event("urn:action:stored"));
        emitter.emit(withoutOutcome);

        // Each stored event takes one line of JSON.
        List<String> stored = Files.readAllLines(dir.resolve("events.jsonl"));
        assertEquals(1, stored.size());
        assertEquals("urn:action:stored", MAPPER.readTree(stored.get(0)).at("/action/uri").asText());
        assertTrue(logs.list.stream().anyMatch(log -> log.getFormattedMessage().startsWith("Failed to store Audit Event")
                && log.getFormattedMessage().contains("urn:action:incomplete")));
    }

    @Test
    void sendsBearerAndB3HeadersAndRetriesServerErrors() throws Exception {
        // Two 503 answers are queued ahead of a success, and MockWebServer serves them in that
        // order.
        eventsService.enqueue(new MockResponse().setResponseCode(503));
        eventsService.enqueue(new MockResponse().setResponseCode(503));
        eventsService.enqueue(new MockResponse().setBody("{}"));

        new EventsAuditEventLogEmitter(publisher(eventsServiceUrl()), tokenDelegate, tracer).emit(event("urn:action:read"));

        // Three requests in all means each 503 was retried and the success ended the loop.
        assertEquals(3, eventsService.getRequestCount());
        // The first two requests are taken only to reach the last one.
        eventsService.takeRequest();
        eventsService.takeRequest();
        RecordedRequest last = eventsService.takeRequest();
        assertEquals("/events", last.getPath());
        // The delegate caches its token, so getCurrentToken here returns the one that was sent.
        assertEquals("Bearer " + tokenDelegate.getCurrentToken(), last.getHeader("Authorization"));
        assertEquals(TestSupport.TRACE_ID, last.getHeader("X-B3-TraceId"));
        assertEquals(TestSupport.SPAN_ID, last.getHeader("X-B3-SpanId"));
        assertEquals("urn:action:read", MAPPER.readTree(last.getBody().readUtf8()).at("/action/uri").asText());
        // A send that ends in success records no error.
        assertTrue(tracer.errors.isEmpty());
    }

    @Test
    void anUnauthorizedAnswerGetsOneNewTokenAndThenGoesBackToTheCaller() throws Exception {
        // Two 401 answers ahead of a success that the test expects never to be reached.
        eventsService.enqueue(new MockResponse().setResponseCode(401));
        eventsService.enqueue(new MockResponse().setResponseCode(401));
        eventsService.enqueue(new MockResponse().setBody("{}"));

        new EventsAuditEventLogEmitter(publisher(eventsServiceUrl()), tokenDelegate, tracer).emit(event("urn:action:read"));

        // Only two requests: a 401 brings one new token and one retry, and a second 401 ends the
        // attempt.
        assertEquals(2, eventsService.getRequestCount());
        String firstToken = eventsService.takeRequest().getHeader("Authorization");
        // The retry carried a different token, fetched after the first 401.
        assertNotEquals(firstToken, eventsService.takeRequest().getHeader("Authorization"));
        // Giving up shows as HttpRequestFailedException recorded on the span, not as an exception
        // from emit.
        assertInstanceOf(HttpRequestFailedException.class, tracer.errors.get(0));
    }

    @Test
    void aBatchIsPostedAsOneRequest() throws Exception {
        eventsService.enqueue(new MockResponse().setBody("{}"));

        new EventsClient(publisher(eventsServiceUrl()), tokenDelegate, tracer).publishBatch(
                new AuditEventBodyBatch(List.of(event("urn:action:first"), event("urn:action:second"))));

        // The batch goes to the batch URI as one request, its events kept in order under an events
        // array.
        assertEquals(1, eventsService.getRequestCount());
        RecordedRequest request = eventsService.takeRequest();
        assertEquals("/events/batch", request.getPath());
        JsonNode events = MAPPER.readTree(request.getBody().readUtf8()).get("events");
        assertEquals("urn:action:second", events.get(1).at("/action/uri").asText());
    }
}
