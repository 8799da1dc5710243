/*
 * Defines the small web service that the Spring Boot tests start: a collecting emitter that keeps
 * each event in memory, a predicate that marks X-Api-Key as secret, a customizer that records a
 * controller's result, and two controllers whose annotations exercise action URIs, ignored
 * headers, MDC context, before and after subjects, failure and ignore rules. The tests read the
 * collector's list after each HTTP call and clear it before the next test.
 */
package com.callenor.testservice;

import com.callenor.audit.aspect.AuditActionUri;
import com.callenor.audit.aspect.AuditEventContextHolder;
import com.callenor.audit.aspect.AuditEventCustomize;
import com.callenor.audit.aspect.AuditEventCustomizer;
import com.callenor.audit.aspect.AuditIgnoreHeaders;
import com.callenor.audit.emitter.AuditEventLogEmitter;
import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.util.AuditContext;
import com.callenor.audit.util.AuditIgnore;

import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Parameter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A small service with the library on its classpath, as the Spring Boot tests run it.
 */
@SpringBootApplication
public class TestServiceApplication {

    public static class CollectingEmitter implements AuditEventLogEmitter {
        /**
         * CopyOnWriteArrayList because events are added on the server's request threads while the
         * test thread reads and clears the list.
         */
        public final List<AuditEventBody> events = new CopyOnWriteArrayList<>();

        @Override
        public void emit(AuditEventBody auditEvent) {
            events.add(auditEvent);
        }
    }

    @Bean
    public CollectingEmitter collectingEmitter() {
        return new CollectingEmitter();
    }

    /**
     * Under this qualifier the predicate marks extra headers as secret; the match ignores case,
     * and secretsAreMasked shows X-Api-Key masked.
     */
    @Bean
    @Qualifier("audit-header-secret-predicate")
    public Predicate<String> apiKeyHeaderIsSecret() {
        return "X-Api-Key"::equalsIgnoreCase;
    }

    /**
     * Runs after the controller and returns the same event, now with the controller's return value
     * under returned.
     */
    public static class MarkingCustomizer extends AuditEventCustomizer {
        @Override
        public AuditEventBody afterController(AuditEventBody eventBody, Parameter[] methodParameters,
                                              Object[] methodArguments, Object controllerResult) {
            eventBody.putExtraArgument("returned", controllerResult);
            return eventBody;
        }
    }

    @RestController
    public static class ItemController {

        @PostMapping("/items")
        @AuditActionUri("urn:action:create-item")
        public Map<String, Object> create(@RequestBody Map<String, Object> item, @RequestParam String password,
                                          HttpServletResponse response) {
            response.addHeader(HttpHeaders.SET_COOKIE, "session=fresh; HttpOnly");
            return item;
        }

        @GetMapping("/items/{id}")
        @AuditIgnoreHeaders("X-Internal")
        @AuditEventCustomize(MarkingCustomizer.class)
        public String read(@AuditContext("itemId") @PathVariable String id) {
            return "mdc:" + MDC.get("itemId");
        }

        @PutMapping("/items/{id}")
        public String rename(@PathVariable String id, @RequestParam String name) {
            // The holder gives the event in progress for this call; setting the subject before and
            // after lets the completed event carry a diff of the two.
            AuditEventContextHolder.getAuditEvent().getContext().setLogSubjectBeforeAction(Map.of("name", "old"));
            AuditEventContextHolder.getAuditEvent().getContext().setLogSubjectAfterAction(Map.of("name", name));
            return name;
        }

        @GetMapping("/fail")
        public String fail() {
            throw new IllegalStateException("boom");
        }

        /**
         * Written with its full name because the imported AuditIgnore is the util one, which marks
         * IgnoredController.
         */
        @GetMapping("/ignored-method")
        @com.callenor.audit.aspect.AuditIgnore
        public String ignoredMethod() {
            return "ignored";
        }
    }

    @RestController
    @AuditIgnore
    public static class IgnoredController {
        @GetMapping("/ignored-class")
        public String ignoredClass() {
            return "ignored";
        }
    }
}
