/*
 * Publishes audit events as JSON over OkHttp, either one event to the events URI or a batch to the
 * batch URI. Both publish methods build a streaming request body and add B3 trace headers when a
 * trace is active. They then hand the request to send, which runs it through the client's logging,
 * authorization and retry interceptors and reads the outcome. Rejections reported by the server
 * and final failures are logged and recorded as errors on the current span rather than thrown,
 * while runtime exceptions are marked on the span and rethrown.
 */
package com.callenor.audit.client;

import com.callenor.audit.ObjectMapperFactory;
import com.callenor.audit.exception.HttpRequestFailedException;
import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.AuditEventBodyBatch;
import com.callenor.audit.model.AuditEventLoggerConfig;
import com.callenor.audit.util.AuditTracer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import interceptor.AuthorizationInterceptor;
import interceptor.TokenDelegate;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsClient {
    private static final Logger log = LoggerFactory.getLogger(EventsClient.class);

    private final AuditEventLoggerConfig.Publisher publisherConfig;
    private final ObjectMapper objectMapper;
    private final AuditTracer auditTracer;
    private final OkHttpClient eventsHttpClient;

    public EventsClient(AuditEventLoggerConfig.Publisher publisherConfig,
                        TokenDelegate tokenDelegate,
                        AuditTracer auditTracer) {
        Objects.requireNonNull(publisherConfig, "publisherConfig must not be null");
        Objects.requireNonNull(tokenDelegate, "accessTokenSupplier must not be null");
        Objects.requireNonNull(auditTracer, "auditTracer must not be null");

        this.publisherConfig = publisherConfig;
        this.objectMapper = ObjectMapperFactory.create();
        this.auditTracer = auditTracer;
        // OkHttp application interceptors run in the order added, so the logging interceptor sees
        // each call once with its final outcome, and the authorization interceptor sits outside
        // the retry loop, so retries resend the request exactly as it reached the retry
        // interceptor.
        eventsHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor(log::info).setLevel(HttpLoggingInterceptor.Level.BASIC))
                .addInterceptor(new AuthorizationInterceptor(tokenDelegate))
                .addInterceptor(new RetryInterceptor(publisherConfig.getGiveUpAfter(), publisherConfig.getDelayBetweenTriesInMillis()))
                .build();
    }

    public void publishBatch(AuditEventBodyBatch auditEventBodyBatch) {

        try {
            // The body is serialized only when OkHttp writes the request, so serialization errors
            // surface as an IOException inside send rather than here; because contentLength is not
            // overridden, OkHttp reports -1 and the log below shows -1 instead of a byte count.
            RequestBody requestBody = new RequestBody() {
                @Nullable
                @Override
                public MediaType contentType() {
                    return MediaType.get("application/json");
                }

                @Override
                public void writeTo(@NotNull BufferedSink sink) throws IOException {
                    OutputStream os = sink.outputStream();
                    objectMapper.writeValue(os, auditEventBodyBatch);
                }
            };

            Request request = traced(new Request.Builder()
                    .url(publisherConfig.getEventsBatchUri())
                    .header("Content-Type", "application/json")
                    .method("POST", requestBody)
                    .build());

            log.info("Preparing batch request [{}] [{}] - number of events in batch: [{}], content length: [{}] Bytes",
                    request.method(),
                    request.url(),
                    auditEventBodyBatch.getEvents().size(),
                    request.body() != null ? request.body().contentLength() : "unknown");

            send(request);
        } catch (JsonProcessingException | MalformedURLException e) {
            throw new HttpRequestFailedException(String.format("Failed to process %s", auditEventBodyBatch), e);
        } catch (IOException e) {
            log.error(e.getMessage());
        }
    }

    public void publish(AuditEventBody auditEvent) {
        try {
            // Same flow as publishBatch, with a single event and the single-event URI.
            RequestBody requestBody = new RequestBody() {
                @Nullable
                @Override
                public MediaType contentType() {
                    return MediaType.get("application/json");
                }

                @Override
                public void writeTo(@NotNull BufferedSink sink) throws IOException {
                    OutputStream os = sink.outputStream();
                    objectMapper.writeValue(os, auditEvent);
                }
            };

            Request request = traced(new Request.Builder()
                    .url(publisherConfig.getEventsUri())
                    .header("Content-Type", "application/json")
                    .method("POST", requestBody)
                    .build());

            log.info("Preparing single request [{}] [{}] - content length: [{}] Bytes",
                    request.method(),
                    request.url(),
                    request.body() != null ? request.body().contentLength() : "unknown");

            send(request);
        } catch (JsonProcessingException | MalformedURLException e) {
            throw new HttpRequestFailedException(String.format("Failed to process %s", auditEvent), e);
        } catch (IOException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Adds the B3 headers of the current trace. Outside a trace, as on a scheduled batch or at
     * shutdown, the request goes without them.
     */
    private Request traced(Request request) {
        String traceId = auditTracer.currentTraceId();
        String spanId = auditTracer.currentSpanId();
        if (traceId == null || spanId == null) {
            return request;
        }
        return request.newBuilder()
                .header("X-B3-TraceId", traceId)
                .header("X-B3-SpanId", spanId)
                .build();
    }

    private void send(Request request) {
        // Try-with-resources closes the response on every path, including after its body has been
        // read.
        try (Response response = eventsHttpClient.newCall(request).execute()) {
            // A 200 response carries the events that could not be stored
            if (response.code() == 200 && response.body() != null) {
                // For example, a 200 body whose events list holds two entries yields two error
                // logs; a 200 body whose events list is null, and any other 2xx status, log
                // nothing further.
                AuditEventBodyBatch auditEventBodyBatch = objectMapper.readValue(response.body().charStream(),
                        AuditEventBodyBatch.class);
                if (auditEventBodyBatch.getEvents() != null) {
                    auditEventBodyBatch.getEvents()
                            .forEach(auditEventBody -> log.error("Failed to store Audit Event {} ", auditEventBody));
                }
            }
            else if (!response.isSuccessful()) {
                // Reached once retries are used up, or at once for a 401, which the retry
                // interceptor passes straight through; the failure is logged and set on the span,
                // not thrown.
                log.warn("Failed request [{}] [{}] after [{}] retries with status [{}]",
                        request.method(),
                        request.url(),
                        publisherConfig.getGiveUpAfter(),
                        response.code());
                auditTracer.setCurrentSpanError(new HttpRequestFailedException(
                        String.format("Failed request [%s] [%s] after [%s] retries with status [%s]",
                                request.method(),
                                request.url(),
                                publisherConfig.getGiveUpAfter(),
                                response.code())));
            }
        } catch (IOException e) {
            // Connection failures and errors writing or reading a body end here and are swallowed
            // once they have been logged and recorded on the span.
            log.error(e.getMessage());
            auditTracer.setCurrentSpanError(e);
        }
          catch (RuntimeException re) {
            // This includes the RuntimeException that the retry interceptor throws when
            // interrupted during its backoff sleep.
            auditTracer.setCurrentSpanError(re);
            throw re;
          }
    }
}
