/*
 * Runs the test service on a random port with auditing set through properties, and checks through
 * HTTP calls what the library's aspect records. Events land in the CollectingEmitter bean, which
 * is cleared before each test, and the helpers read operation states and headers out of them. One
 * test also builds bare contexts with ApplicationContextRunner to check when the
 * auto-configuration backs off or is switched off. A nested configuration adds a batch emitter
 * that posts to a server started on a temporary JSONL file, and the last test waits to see its
 * batch there.
 */
package com.callenor.testservice;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brave.Tracing;

import com.callenor.audit.TestSupport;
import com.callenor.audit.aspect.AuditEventLogAspect;
import com.callenor.audit.auth.AccessTokenDelegate;
import com.callenor.audit.config.AuditEventLoggerAutoConfiguration;
import com.callenor.audit.diff.JsonPatchDiff;
import com.callenor.audit.emitter.EventsAuditEventBatchLogEmitter;
import com.callenor.audit.emitter.Slf4jAuditEventLogEmitter;
import com.callenor.audit.logger.AuditEventLogger;
import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.AuditedPrincipal;
import com.callenor.audit.service.AuditedPrincipalSupplier;
import com.callenor.audit.service.ContextAwareEmittingAuditEventLogger;
import com.callenor.audit.service.DefaultAuditedPrincipalSupplier;
import com.callenor.audit.service.DisabledAuditEventLogger;
import com.callenor.audit.util.AuditTracer;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.observation.ObservationAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.tracing.NoopTracerAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.autoconfigure.actuate.observability.AutoConfigureObservability;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.RequestEntity;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

import standin.StandInServer;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "app.url=https://audited.example.com",
        "auditing.service-client-id=test-service",
        "auditing.scheduling.batch-emit.cron=* * * * * *"})
@AutoConfigureObservability(metrics = false)
class AuditAutoConfigurationTest {
    // A random name per run keeps a file left by an earlier run from satisfying the batch test's
    // wait.
    private static final Path BATCH_EVENTS = Path.of(System.getProperty("java.io.tmpdir"), "audit-batch-" + UUID.randomUUID() + ".jsonl");

    /**
     * A service's own emitter bean: batches posted to the stand-in events service.
     */
    @TestConfiguration
    static class BatchPublishing {
        /**
         * stop is called when the context closes.
         */
        @Bean(destroyMethod = "stop")
        StandInServer standIn() throws Exception {
            return TestSupport.startStandIn(BATCH_EVENTS);
        }

        /**
         * Declaring the emitter as a bean is what the first test relies on: the auto-configured
         * logger must pick it up among its emitters. The token delegate gets a fresh Tracing
         * instance, not one from the context.
         */
        @Bean
        EventsAuditEventBatchLogEmitter batchEmitter(StandInServer standIn, AuditTracer auditTracer) {
            return new EventsAuditEventBatchLogEmitter(TestSupport.publisher(standIn.baseUrl()),
                    new AccessTokenDelegate(TestSupport.oAuthClient(standIn, "audit-service", "s3cret"), Tracing.newBuilder().build()),
                    auditTracer);
        }
    }

    @Autowired
    private TestRestTemplate http;
    @Autowired
    private ApplicationContext context;
    @Autowired
    private TestServiceApplication.CollectingEmitter emitter;

    // The context, and with it the collecting emitter, is shared by all tests here; clearing keeps
    // each test's get(0), get(1) pointing at its own calls.
    @BeforeEach
    void clearEvents() {
        emitter.events.clear();
    }

    // A copy taken at the time of the call, so later assertions see a fixed list.
    private List<AuditEventBody> events() {
        return List.copyOf(emitter.events);
    }

    // Maps each event to its outcome's operation state, for example [started, completed] for one
    // successful mapped call.
    private static List<String> outcomes(List<AuditEventBody> events) {
        return events.stream().map(event -> event.getOutcome().getOperationState()).toList();
    }

    private static Object header(AuditEventBody event, String name) {
        return header(event, "request_headers", name);
    }

    // The extra argument is a map of header name to values. Lookup ignores case, so X-Internal
    // matches x-internal, and gives null when the header is absent; a missing argument leaves
    // headers null, and entrySet then throws.
    private static Object header(AuditEventBody event, String argument, String name) {
        Map<String, Collection<String>> headers = (Map<String, Collection<String>>) event.getExtraArguments().get(argument);
        return headers.entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase(name))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    // A bare context with only the auto-configurations the audit one needs, used to check bean
    // back-off and the disabled switch without starting a server.
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class,
                    ObservationAutoConfiguration.class, NoopTracerAutoConfiguration.class,
                    AuditEventLoggerAutoConfiguration.class))
            .withPropertyValues("app.url=https://audited.example.com");

    @Test
    void theAuditBeansAreConfiguredAndAServicesOwnOnesKept() {
        // The logger must be the context-aware emitting kind and gather the emitter beans: the
        // test's collector, the SLF4J one and the batch emitter defined above.
        ContextAwareEmittingAuditEventLogger logger = assertInstanceOf(ContextAwareEmittingAuditEventLogger.class,
                context.getBean(AuditEventLogger.class));
        assertTrue(logger.getEmitters().contains(emitter));
        assertTrue(logger.getEmitters().contains(context.getBean(Slf4jAuditEventLogEmitter.class)));
        assertTrue(logger.getEmitters().contains(context.getBean(EventsAuditEventBatchLogEmitter.class)));
        assertInstanceOf(DefaultAuditedPrincipalSupplier.class, context.getBean(AuditedPrincipalSupplier.class));
        assertNotNull(context.getBean(AuditEventLogAspect.class));
        assertNotNull(context.getBean("auditEventLoggingTaskExecutor", TaskExecutor.class));
        assertNotNull(context.getBean(AuditTracer.class));

        // A service's own supplier must win over the default one, so the auto-configuration backs
        // off when one is present.
        AuditedPrincipalSupplier own = () -> AuditedPrincipal.builder().id("own").build();
        runner.withBean(AuditedPrincipalSupplier.class, () -> own)
                .run(ctx -> assertSame(own, ctx.getBean(AuditedPrincipalSupplier.class)));
        // With auditing.enabled=false the logger is the disabled variant and no aspect bean
        // exists, so controllers run unaudited.
        runner.withPropertyValues("auditing.enabled=false").run(ctx -> {
            assertInstanceOf(DisabledAuditEventLogger.class, ctx.getBean(AuditEventLogger.class));
            assertTrue(ctx.getBeansOfType(AuditEventLogAspect.class).isEmpty());
        });
    }

    @Test
    void aMappedCallLogsStartedThenCompleted() {
        // The password query parameter satisfies the required @RequestParam on create; its masking
        // is checked in secretsAreMasked.
        http.postForObject("/items?password=hunter2", Map.of("name", "lamp"), Map.class);

        List<AuditEventBody> events = events();
        // One call yields two events: started before the controller runs and completed after it.
        assertEquals(List.of("started", "completed"), outcomes(events));
        // The action URI comes from @AuditActionUri on the controller method; the resource URI is
        // app.url plus the request path, without the query string.
        assertEquals("urn:action:create-item", events.get(0).getAction().getUri());
        assertEquals("https://audited.example.com/items", events.get(0).getResource().getUri());
        assertEquals("http_request", events.get(0).getContext().getType());
        assertEquals("127.0.0.1", events.get(0).getContext().getInboundIp());
        // The completed event also carries the response headers.
        assertNotNull(events.get(1).getExtraArguments().get("response_headers"));
    }

    @Test
    void aThrowingCallLogsFailedWithItsReason() {
        // /fail throws, so the server answers with an error; only the recorded events are checked.
        http.getForEntity("/fail", String.class);

        List<AuditEventBody> events = events();
        assertEquals(List.of("started", "failed"), outcomes(events));
        // Without @AuditActionUri the action URI is class name and method, here
        // ItemController:fail, and the exception message lands in failure_reason.
        assertEquals("ItemController:fail", events.get(1).getAction().getUri());
        assertEquals("boom", events.get(1).getExtraArguments().get("failure_reason"));
    }

    @Test
    void ignoredControllersAndMappingsAreNotAudited() {
        // The first is skipped through the class-level AuditIgnore from the util package, the
        // second through the method-level one from the aspect package; both still answer normally.
        assertEquals("ignored", http.getForObject("/ignored-class", String.class));
        assertEquals("ignored", http.getForObject("/ignored-method", String.class));

        assertTrue(events().isEmpty());
    }

    @Test
    void headerFiltersCustomizersMdcAndSubjectsShowInTheEvents() {
        // X-Internal is named in @AuditIgnoreHeaders on read, and the @AuditContext path variable
        // is put in the MDC, which read echoes back as mdc:7.
        String body = http.exchange(RequestEntity.get("/items/7").header("X-Internal", "node-3").build(), String.class).getBody();
        // The GET gave events 0 and 1; this PUT gives events 2 and 3, and rename sets the subject
        // before and after, from which the completed event's diff is built.
        http.put("/items/7?name=desk", null);

        assertEquals("mdc:7", body);
        List<AuditEventBody> events = events();
        // The ignored header is still listed, but its value is masked to ***.
        assertEquals(List.of("***"), header(events.get(0), "X-Internal"));
        // MarkingCustomizer's afterController adds returned to the completed event only.
        assertEquals("mdc:7", events.get(1).getExtraArguments().get("returned"));
        assertFalse(events.get(0).getExtraArguments().containsKey("returned"));
        // One JSON patch entry: /name changed from old to desk.
        JsonPatchDiff diff = ((List<JsonPatchDiff>) events.get(3).getExtraArguments().get("diff")).get(0);
        assertEquals("/name", diff.getPath());
        assertEquals("old", diff.getOriginalValue().asText());
        assertEquals("desk", diff.getValue().asText());
    }

    @Test
    void secretsAreMasked() {
        // Secrets arrive in several places: the Authorization header, cookies, an API-key header
        // that the service's predicate bean marks secret, and body and query fields named
        // password, secret and token, nested ones included.
        http.exchange(RequestEntity.post("/items?password=hunter2")
                .header("Authorization", "Bearer abc.def")
                .header("Cookie", "session=abc; theme=dark")
                .header("X-Api-Key", "k-123")
                .body(Map.of("name", "lamp", "secret", "s", "nested", Map.of("token", "t"))), Map.class);

        Map<String, Object> arguments = events().get(0).getExtraArguments();
        // Authorization keeps its scheme and masks the credential, and each cookie keeps its name;
        // the cookies are also parsed into request_cookies.
        assertEquals(List.of("Bearer ***"), header(events().get(0), "Authorization"));
        assertEquals(List.of("session=***", "theme=***"), header(events().get(0), "Cookie"));
        assertEquals(List.of("***"), header(events().get(0), "X-Api-Key"));
        assertEquals(Map.of("session", "***", "theme", "***"), arguments.get("request_cookies"));
        assertEquals("***", arguments.get("password"));
        // The request body appears as a JSON tree under the parameter name item, with secret-named
        // fields masked at any depth while name is left as sent.
        JsonNode item = (JsonNode) arguments.get("item");
        assertEquals("lamp", item.get("name").asText());
        assertEquals("***", item.get("secret").asText());
        assertEquals("***", item.at("/nested/token").asText());
        // On the completed event, the Set-Cookie header that the controller adds is masked as a
        // whole, under response_headers.
        assertEquals(List.of("***"), header(events().get(1), "response_headers", "Set-Cookie"));
    }

    @Test
    void thePrincipalDescribesTheCaller() {
        http.getForObject("/items/1", String.class);
        // With no authentication in the request, the principal is the service itself, taken from
        // auditing.service-client-id.
        assertEquals(new AuditedPrincipal("test-service", "service", null, null), events().get(0).getPrincipal());

        AuditedPrincipalSupplier supplier = context.getBean(AuditedPrincipalSupplier.class);
        // Each case sets the security context directly and calls the supplier, so no request is
        // needed; the finally clears it so later tests on this thread see no leftover
        // authentication.
        try {
            SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key", "anonymousUser",
                    AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
            // An anonymous user becomes id anonymous of type user, with the service as actor.
            assertEquals(new AuditedPrincipal("anonymous", "user", null, new AuditedPrincipal.Actor("service", "test-service")),
                    supplier.get());

            // For a user token the subject is the id, jti the token id and azp the acting client.
            Jwt userToken = Jwt.withTokenValue("t").header("alg", "RS256").subject("user-1")
                    .claim("azp", "web-app").claim("jti", "jti-1").build();
            SecurityContextHolder.getContext().setAuthentication(new JwtAuthenticationToken(userToken));
            assertEquals(new AuditedPrincipal("user-1", "user", "jti-1", new AuditedPrincipal.Actor("service", "web-app")),
                    supplier.get());

            // When subject equals azp the caller is the client itself, so the type is service.
            Jwt serviceToken = Jwt.withTokenValue("t").header("alg", "RS256").subject("web-app").claim("azp", "web-app").build();
            SecurityContextHolder.getContext().setAuthentication(new JwtAuthenticationToken(serviceToken));
            assertEquals("service", supplier.get().getType());

            // An authentication that is neither anonymous nor a JWT gives type unknown and no
            // actor.
            SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("alice", "pw"));
            assertEquals(new AuditedPrincipal("alice", "unknown", null, null), supplier.get());
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    @Test
    void traceAndSpanIdsOfTheRequestAndATimestampAreFilledIn() {
        // In a W3C traceparent the second field is the trace id, the third the caller's span id
        // and the last the sampled flag.
        http.exchange(RequestEntity.get("/items/1")
                .header("traceparent", "00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01").build(), String.class);

        AuditEventBody started = events().get(0);
        assertEquals("4bf92f3577b34da6a3ce929d0e0e4736", started.getContext().getTraceId());
        assertNotNull(started.getContext().getSpanId());
        // The span id must differ from the caller's, showing the server started its own span under
        // the incoming trace.
        assertNotEquals("00f067aa0ba902b7", started.getContext().getSpanId());
        assertNotNull(started.getTimestamp());
    }

    @Test
    void theBatchEmitterSendsWhatItBufferedWhenItsCronFires() {
        // The event goes into the batch emitter's buffer and is sent only when the every-second
        // cron fires, so the test polls the file for up to ten seconds for the item's resource
        // URI.
        http.getForObject("/items/42", String.class);

        await().atMost(Duration.ofSeconds(10)).until(() -> Files.exists(BATCH_EVENTS)
                && Files.readString(BATCH_EVENTS).contains("https://audited.example.com/items/42"));
    }
}
