/*
 * Turns servlet request and response data and controller method arguments into audit-ready values,
 * with secrets masked as "***". Request and response header maps share one private routine. It
 * masks Authorization credentials, every cookie value, every Set-Cookie value and any header the
 * injected RequestSecretFilter reports as secret. Method arguments go through getAuditedParameter,
 * which drops ignored and servlet arguments and masks secret request parameters and headers. It
 * also converts request bodies to JSON trees whose secret-named fields are replaced recursively.
 * The ObjectMapper is static and shared by all instances.
 */
package com.callenor.audit.web;

import com.callenor.audit.ObjectMapperFactory;
import com.callenor.audit.aspect.AuditIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.annotation.Annotation;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

@Service
public class RequestAuditService {

    /**
     * One replacement text for every masked value, so audit output shows that a value existed
     * without revealing it.
     */
    private static final String SECRET_STRIPPED_CHAR_SEQUENCE = "***";
    private static final ObjectMapper OBJECT_MAPPER = ObjectMapperFactory.create();

    private final RequestSecretFilter requestSecretFilter;

    @Autowired
    public RequestAuditService(RequestSecretFilter requestSecretFilter) {
        this.requestSecretFilter = requestSecretFilter;
    }

    public Map<String, Collection<String>> getHeaders(HttpServletRequest request) {
        // The servlet header enumerations are copied into lists so request and response headers
        // can go through the same masking routine.
        return getHeaders(Collections.list(request.getHeaderNames()), headerName -> Collections.list(request.getHeaders(headerName)));
    }

    /**
     * Header names are matched case-insensitively. Authorization and Cookie get their own masking
     * before the configurable secret-header check; Set-Cookie values are always masked whole.
     */
    private Map<String, Collection<String>> getHeaders(Collection<String> headerNames, Function<String, Collection<String>> getHeaderByName) {
        // Keys keep the header name's original case, and HashMap gives no ordering; a name
        // repeated in headerNames overwrites its earlier entry, except Cookie, whose values
        // accumulate.
        Map<String, Collection<String>> headers = new HashMap<>();
        headerNames.forEach(headerName -> {
            final Collection<String> headerValues = getHeaderByName.apply(headerName);
            if (headerName.equalsIgnoreCase(HttpHeaders.AUTHORIZATION)) {
                final List<String> authHeaderValue = headerValues.stream()
                        .map(this::stripSecretsFromAuthorizationHeader)
                        .toList();
                headers.put(headerName, authHeaderValue);
            } else if (headerName.equalsIgnoreCase(HttpHeaders.COOKIE)) {
                headerValues.forEach(cookieHeaderValue -> {
                    // Each Cookie value is split into pairs and only the names are kept, so "a=1;
                    // b=2" becomes "a=***" and "b=***"; values from several Cookie headers are
                    // appended to one list.
                    final String[] cookiesPairs = cookieHeaderValue.split(";");
                    List<String> cookieNamesWithStrippedPasswords = Arrays.stream(cookiesPairs)
                            .map(cookiePair -> cookiePair.trim().split("=")[0])
                            .map(cookieName -> String.format("%s=%s", cookieName, SECRET_STRIPPED_CHAR_SEQUENCE))
                            .toList();
                    headers.computeIfAbsent(headerName, name -> new ArrayList<>()).addAll(cookieNamesWithStrippedPasswords);
                });

            } else if (headerName.equalsIgnoreCase(HttpHeaders.SET_COOKIE) || requestSecretFilter.isSecretHeader(headerName)) {
                final List<String> secretHeaderValues = headerValues
                        .stream()
                        .map(v -> SECRET_STRIPPED_CHAR_SEQUENCE)
                        .toList();
                headers.put(headerName, secretHeaderValues);
            } else {
                headers.put(headerName, headerValues);
            }
        });
        return headers;
    }

    public Map<String, String> getCookies(HttpServletRequest request) {
        Map<String, String> cookies = new HashMap<>();
        // Only cookie names are recorded, each mapped to the mask, so duplicate names collapse
        // into one entry; a request without cookies gives an empty map.
        if (request.getCookies() != null && request.getCookies().length > 0) {
            Arrays.stream(request.getCookies())
                    .forEach(cookie -> {
                        cookies.put(cookie.getName(), SECRET_STRIPPED_CHAR_SEQUENCE);
                    });
        }
        return cookies;
    }

    public Map<String, Collection<String>> getHeaders(HttpServletResponse response) {
        return getHeaders(response.getHeaderNames(), response::getHeaders);
    }

    private String stripSecretsFromAuthorizationHeader(String authHeaderValue) {
        // Keeps only the scheme: "Bearer abc" becomes "Bearer ***", while a value with no space,
        // such as a bare token, is masked entirely.
        final String[] authHeaderValueTokenized = authHeaderValue.split(" ");
        if (authHeaderValueTokenized.length > 1) {
            String authorizationType = authHeaderValueTokenized[0];
            return authorizationType + " " + SECRET_STRIPPED_CHAR_SEQUENCE;
        } else {
            return SECRET_STRIPPED_CHAR_SEQUENCE;
        }
    }

    public Optional<Object> getAuditedParameter(Parameter parameter,
                                                Object value) {
        // Null or ignored arguments and the servlet request or response give an empty Optional,
        // which leaves the argument out of the audit record.
        if (parameter == null // invalid parameter
                || value == null // invalid value
                || shouldIgnoreParameter(parameter) // skip parameters annotated with @AuditIgnore
                || value instanceof ServletRequest // skip servlet request
                || value instanceof ServletResponse // skip servlet response
        ) {
            return Optional.empty();
        }

        // The secret check comes before the body check, so a secret-named @RequestParam or
        // @RequestHeader argument is masked whole rather than converted.
        if (isSecretParameter(parameter)) {
            return Optional.of(SECRET_STRIPPED_CHAR_SEQUENCE);
        }
        if (parameter.isAnnotationPresent(RequestBody.class)) {
            return Optional.of(getAuditedRequestBody(value));
        }
        // Other arguments are converted through Jackson into plain maps, lists or scalar values,
        // without masking.
        return Optional.of(OBJECT_MAPPER.convertValue(value, Object.class));
    }

    public JsonNode getAuditedRequestBody(Object value) {
        JsonNode paramJson = OBJECT_MAPPER.convertValue(value, JsonNode.class);
        // Masks the converted tree in place, and that tree is what gets returned.
        censorSecrets(paramJson);
        return paramJson;
    }

    private void censorSecrets(JsonNode value) {
        if (value instanceof ObjectNode objectNode) {
            Iterator<Map.Entry<String, JsonNode>> fields = objectNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                // A field with a secret name is replaced whole, nested objects included, so
                // {"password":{"x":1}} becomes {"password":"***"}; other field values are searched
                // recursively, and each array element is visited.
                if (requestSecretFilter.isSecretRequestParameter(field.getKey())) {
                    objectNode.set(field.getKey(), TextNode.valueOf(SECRET_STRIPPED_CHAR_SEQUENCE));
                } else {
                    censorSecrets(field.getValue());
                }
            }
        } else if (value instanceof ArrayNode arrayNode) {
            for (int i = 0; i < arrayNode.size(); i++) {
                censorSecrets(arrayNode.get(i));
            }
        }
    }

    private boolean shouldIgnoreParameter(Parameter parameter) {
        // Either of the two AuditIgnore annotations excludes the argument.
        return parameter.isAnnotationPresent(AuditIgnore.class) || parameter.isAnnotationPresent(
                com.callenor.audit.util.AuditIgnore.class);
    }

    public boolean isSecretParameter(Parameter parameter) {
        for (Annotation anno : parameter.getAnnotations()) {
            if (anno instanceof RequestParam requestParam) {
                // The name is the annotation's value, else its name, else the Java parameter name;
                // orElseThrow throws NoSuchElementException only if all three are null or empty.
                String requestParamName = firstNonEmptyValue(requestParam.value(), requestParam.name(), parameter.getName());
                if (requestSecretFilter.isSecretRequestParameter(requestParamName)) {
                    return true;
                }
            }
            if (anno instanceof RequestHeader requestHeader) {
                String requestHeaderName = firstNonEmptyValue(requestHeader.value(), requestHeader.name(), parameter.getName());
                if (requestSecretFilter.isSecretHeader(requestHeaderName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String firstNonEmptyValue(String... args) {
        return Arrays.stream(args).filter(s -> s != null && !s.isEmpty()).findFirst().orElseThrow();
    }

}
