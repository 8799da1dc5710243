/*
 * Builds and logs audit events around a controller method call, one event per stage, sent to
 * AuditEventLogger. beforeController logs a STARTED event with request headers, cookies and
 * audited parameters, then leaves a fresh base event in AuditEventContextHolder. afterController
 * or afterException then adds headers, any extra arguments stored on that event, a diff and an
 * outcome, logs it and resets the holder. The stages share state only through that thread-bound
 * holder, so beforeController must run first for the request. At each stage an
 * @AuditEventCustomize customizer may replace the event before it is logged.
 */
package com.callenor.audit.logger;

import com.callenor.audit.aspect.AnnotationFinder;
import com.callenor.audit.aspect.AuditActionUri;
import com.callenor.audit.aspect.AuditEventContextHolder;
import com.callenor.audit.aspect.AuditEventCustomize;
import com.callenor.audit.aspect.AuditEventCustomizer;
import com.callenor.audit.aspect.AuditIgnoreHeaders;
import com.callenor.audit.diff.JsonPatchDiffProvider;
import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.AuditEventOutcome;
import com.callenor.audit.model.AuditedAction;
import com.callenor.audit.model.AuditedContext;
import com.callenor.audit.model.AuditedOutcome;
import com.callenor.audit.model.AuditedResource;
import com.callenor.audit.util.AuditContext;
import com.callenor.audit.util.AuditTracer;
import com.callenor.audit.web.RequestAuditService;
import com.callenor.audit.web.RequestHelper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
@RequiredArgsConstructor
public class ControllerAuditLogger {

    private final AuditEventLogger auditEventLogger;
    /**
     * Supplies the host, port and scheme that replace the request URL's own in each resource URI.
     */
    private final URI appUri;
    private final RequestAuditService requestAuditService;
    /**
     * Source of the trace and span ids written into every base event's context.
     */
    private final AuditTracer auditTracer;

    /**
     * parameterNames and args must be index-aligned with method.getParameters(), since the MDC and
     * argument steps both walk them by position.
     */
    public void beforeController(Method method, String[] parameterNames, Object[] args) {

        // Put the values of @AuditContext parameters into the MDC
        applyAuditContextToMdc(method, args);

        // Becomes the extra arguments of the STARTED event only; the event left in the holder
        // afterwards starts without them.
        Map<String, Object> arguments = new HashMap<>();

        // The cast assumes a servlet request scope; the assert only runs with assertions enabled,
        // otherwise a missing scope fails with a NullPointerException at getRequest().
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        assert servletRequestAttributes != null;
        arguments.put("request_headers", filterAuditIgnoreHeaders(method, requestAuditService.getHeaders(servletRequestAttributes.getRequest())));
        arguments.put("request_cookies", requestAuditService.getCookies(servletRequestAttributes.getRequest()));
        // Runs after the header and cookie entries, so a parameter literally named request_headers
        // or request_cookies overwrites them.
        addMethodParametersToArgumentMap(arguments, method, parameterNames, args);

        // Computed once so the logged event and the replacement base event carry the same action
        // URI.
        String actionUri = getActionUri(method);

        AuditEventContextHolder.setAuditEvent(
                getBaseAuditEvent(servletRequestAttributes.getRequest(), servletRequestAttributes.getResponse(), actionUri, appUri)
                        .build());

        AuditEventContextHolder.getAuditEvent().setOutcome(
                AuditedOutcome.builder()
                        .operationState(AuditEventOutcome.STARTED)
                        .build());

        AuditEventContextHolder.getAuditEvent().setExtraArguments(arguments);

        // get customized event data from application code
        AuditEventCustomize auditEventCustomize = AnnotationFinder.getAnnotationFromMethod(AuditEventCustomize.class, method);
        if (auditEventCustomize != null) {
            AuditEventCustomizer customizer = getCustomizerInstance(auditEventCustomize.value());
            // The customizer's return value replaces the held event, so it may return a new object
            // rather than edit the one passed in.
            AuditEventContextHolder.setAuditEvent(customizer.beforeController(AuditEventContextHolder.getAuditEvent(), method.getParameters(), args));
        }

        // After logging, a new base event replaces this one. The STARTED outcome and these
        // arguments do not reach the later stage, which sees only extra arguments added to the
        // event in between.
        logAuditEvent(AuditEventContextHolder.getAuditEvent());

        // reset event data for next stage of logging
        AuditEventContextHolder.setAuditEvent(
                getBaseAuditEvent(servletRequestAttributes.getRequest(), servletRequestAttributes.getResponse(), actionUri, appUri)
                        .build());
    }


    public void afterController(Method method, Object[] args, Object returnValue) {
        Map<String, Object> arguments = new HashMap<>();

        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        assert servletRequestAttributes != null;
        // Checks for a response as well as a request, because response headers are read below.
        assert servletRequestAttributes.getResponse() != null;
        arguments.put("request_headers", filterAuditIgnoreHeaders(method, requestAuditService.getHeaders(servletRequestAttributes.getRequest())));
        arguments.put("response_headers", filterAuditIgnoreHeaders(method, requestAuditService.getHeaders(servletRequestAttributes.getResponse())));

        // Merged after the header entries, so an extra argument named request_headers or
        // response_headers replaces the value just read.
        Map<String, Object> auditEventBodyExtraArguments = AuditEventContextHolder.getAuditEvent().getExtraArguments();
        if (auditEventBodyExtraArguments != null && !auditEventBodyExtraArguments.isEmpty()) {
            arguments.putAll(auditEventBodyExtraArguments);
        }

        AuditedContext auditedContext = AuditEventContextHolder.getAuditEvent().getContext();
        // A diff is added only when both subjects are set; setting only the after-action subject
        // gives no diff entry.
        if (auditedContext.getLogSubjectBeforeAction() != null && auditedContext.getLogSubjectAfterAction() != null) {
            arguments.put("diff", JsonPatchDiffProvider.getDiff(auditedContext.getLogSubjectBeforeAction(),
                    auditedContext.getLogSubjectAfterAction()));
        }

        // An outcome already set to anything other than STARTED, for example FAILED, is kept; only
        // a missing, stateless or STARTED outcome becomes COMPLETED.
        if (outcomeIsMissingOrDefault(AuditEventContextHolder.getAuditEvent().getOutcome())) {
            AuditEventContextHolder.getAuditEvent().setOutcome(AuditedOutcome.builder().operationState(AuditEventOutcome.COMPLETED).build());
        }
        AuditEventContextHolder.getAuditEvent().setExtraArguments(arguments);

        // get customized event data from application code
        AuditEventCustomize auditEventCustomize = AnnotationFinder.getAnnotationFromMethod(AuditEventCustomize.class, method);
        if (auditEventCustomize != null) {
            AuditEventCustomizer customizer = getCustomizerInstance(auditEventCustomize.value());
            AuditEventContextHolder.setAuditEvent(customizer.afterController(AuditEventContextHolder.getAuditEvent(), method.getParameters(), args, returnValue));
        }

        logAuditEvent(AuditEventContextHolder.getAuditEvent());
        AuditEventContextHolder.resetAuditEvent();
    }

    /**
     * Compares the stored operation state with STARTED's value string, not with the enum constant
     * itself.
     */
    private static boolean outcomeIsMissingOrDefault(AuditedOutcome outcome) {
        return outcome == null
                || outcome.getOperationState() == null
                || outcome.getOperationState().equals(AuditEventOutcome.STARTED.getValue());
    }

    /**
     * Unlike afterController, this stage tolerates a missing request scope, reads no response
     * headers, computes no diff and always overwrites the outcome with FAILED.
     */
    public void afterException(Exception exception, Method method, Object[] args) {

        Map<String, Object> arguments = new HashMap<>();
        // Extra arguments are merged first here, so request_headers and failure_reason replace
        // same-named entries, the reverse of afterController's order.
        Map<String, Object> auditEventBodyExtraArguments = AuditEventContextHolder.getAuditEvent().getExtraArguments();
        if (auditEventBodyExtraArguments != null && !auditEventBodyExtraArguments.isEmpty()) {
            arguments.putAll(auditEventBodyExtraArguments);
        }

        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (servletRequestAttributes != null) {
            arguments.put("request_headers", filterAuditIgnoreHeaders(
                    method,
                    requestAuditService.getHeaders(servletRequestAttributes.getRequest())));
        }
        // The exception message may be null, in which case failure_reason maps to null.
        arguments.put("failure_reason", exception.getMessage());

        AuditEventContextHolder.getAuditEvent().setOutcome(AuditedOutcome.builder()
                .operationState(AuditEventOutcome.FAILED)
                .build());
        AuditEventContextHolder.getAuditEvent().setExtraArguments(arguments);

        AuditEventCustomize auditEventCustomize = AnnotationFinder.getAnnotationFromMethod(AuditEventCustomize.class, method);
        if (auditEventCustomize != null) {
            AuditEventCustomizer customizer = getCustomizerInstance(auditEventCustomize.value());
            AuditEventContextHolder.setAuditEvent(customizer.onException(AuditEventContextHolder.getAuditEvent(), method.getParameters(), args, exception));
        }

        logAuditEvent(AuditEventContextHolder.getAuditEvent());
        AuditEventContextHolder.resetAuditEvent();
    }


    /**
     * Creates a new customizer on each call through its public no-argument constructor. If that
     * fails, the no-op customizer is returned so the stage still logs an event.
     */
    private AuditEventCustomizer getCustomizerInstance(Class<? extends AuditEventCustomizer> customizerClazz) {
        try {
            return customizerClazz.getConstructor().newInstance();
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            // Will fail to instantiate if not top level class or inner class and static
            log.warn("Could not instantiate instance of " + customizerClazz.getName() + ". Skipping event customization");
        } catch (Exception e) {
            // Catches anything else thrown while creating the instance, such as a runtime
            // exception, and falls back the same way.
            log.error("Could not customize audit event with customizer " + customizerClazz.getName() + ". Skipping event customization", e);
        }
        return AuditEventCustomizer.NOOP_AUDIT_EVENT_CUSTOMIZER;
    }

    /**
     * Any exception from the underlying logger is logged and swallowed, so an audit failure never
     * propagates into the controller call.
     */
    private void logAuditEvent(AuditEventBody auditEventBody) {
        try {
            this.auditEventLogger.log(auditEventBody);
        } catch (Exception ex) {
            log.error("Failed to log audit event", ex);
        }
    }

    /**
     * The resource URI keeps the request's path, while host, port and scheme come from appUri.
     * getRequestURL carries no query string. A request made with method GET and no action URI gets
     * the action "http:get".
     */
    private AuditEventBody.AuditEventBodyBuilder getBaseAuditEvent(HttpServletRequest request, HttpServletResponse response, String actionUri, URI appUri) {
        // Replace the host, port and scheme of the request URL with those of the app URI
        String resourceUri = UriComponentsBuilder.fromUriString(request.getRequestURL().toString())
                .host(appUri.getHost())
                .port(appUri.getPort())
                .scheme(appUri.getScheme())
                .build().toUriString();

        // @formatter:off
        return AuditEventBody.builder()
                .action(AuditedAction.builder()
                        .uri(actionUri != null ? actionUri : String.format("http:%s", request.getMethod().toLowerCase()))
                        .build())
                .resource(AuditedResource.builder()
                        .uri(resourceUri) // Audited resource is the full HTTP address
                        .build())
                .context(AuditedContext.builder()
                        .type("http_request")
                        .inboundIp(RequestHelper.getRemoteAddress(request))
                        .traceId(auditTracer.currentTraceId())
                        .spanId(auditTracer.currentSpanId())
                        .build());
        // @formatter:on
    }

    /**
     * Header names match case-insensitively: an ignore entry "Authorization" also matches
     * "authorization". A matched header is dropped, or set to a one-element list of
     * rewriteCharSequence when rewriteHeaderValues is true. Without the annotation, the input map
     * is returned unchanged.
     */
    private Map<String, Collection<String>> filterAuditIgnoreHeaders(final Method method, final Map<String, Collection<String>> headers) {
        AuditIgnoreHeaders annotation = AnnotationFinder.getAnnotationFromMethod(AuditIgnoreHeaders.class, method);
        if (annotation != null) {
            final Map<String, Collection<String>> headersToReturn = new HashMap<>();
            final List<String> headersToIgnore = Stream.of(annotation.value())
                    .map(String::toLowerCase)
                    .collect(Collectors.toList());

            for (Map.Entry<String, Collection<String>> entry : headers.entrySet()) {
                final String key = entry.getKey();
                final Collection<String> value = entry.getValue();
                if (headersToIgnore.contains(key.toLowerCase())) {
                    if (annotation.rewriteHeaderValues()) {
                        headersToReturn.put(key, List.of(annotation.rewriteCharSequence()));
                    }
                } else {
                    headersToReturn.put(key, value);
                }
            }
            return headersToReturn;
        } else {
            return headers;
        }
    }

    private void applyAuditContextToMdc(Method method, Object[] parameterValues) {
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            AuditContext auditContext = parameters[i].getAnnotation(AuditContext.class);

            if (auditContext != null && parameterValues[i] != null) {
                MDC.put(auditContext.value(), String.valueOf(parameterValues[i]));
            }
        }
    }

    public static void removeAuditContextFromMdc(Method method) {
        Parameter[] parameters = method.getParameters();
        for (Parameter parameter : parameters) {
            AuditContext auditContext = parameter.getAnnotation(AuditContext.class);

            if (auditContext != null) {
                MDC.remove(auditContext.value());
            }
        }
    }

    /**
     * The loop is bounded by parameterNames.length, so parameters and parameterValues must be at
     * least that long and in the same order.
     */
    private void addMethodParametersToArgumentMap(Map<String, Object> arguments, Method method, String[] parameterNames, Object[] parameterValues) {
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameterNames.length; i++) {
            // requestAuditService decides which parameters are audited; an empty result leaves
            // that parameter out of the map.
            Optional<Object> auditedParameter = requestAuditService.getAuditedParameter(parameters[i], parameterValues[i]);
            if (auditedParameter.isPresent()) {
                arguments.put(parameterNames[i], auditedParameter.get());
            }
        }
    }

    private String getActionUri(Method method) {
        if (method.isAnnotationPresent(AuditActionUri.class)) {
            return method.getAnnotation(AuditActionUri.class).value();
        } else {
            return String.format("%s:%s", method.getDeclaringClass().getSimpleName(), method.getName());
        }
    }
}
