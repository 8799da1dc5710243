/*
 * Decides whether a header name or request-parameter name is secret by testing it against two
 * combined predicates. Each is an any-of over a collection of string predicates. Under Spring, the
 * constructor receives every Predicate<String> bean that carries the matching qualifier. These
 * include the built-in predicates exposed by the static @Bean methods, so further qualified beans
 * widen the match. The no-argument constructor uses only the built-ins.
 */
package com.callenor.audit.web;

import io.vavr.Predicates;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Service
public class RequestSecretFilter {

    private final Predicate<String> headerSecretPredicate;
    private final Predicate<String> requestParamSecretPredicate;

    @Bean
    @Qualifier("audit-header-secret-predicate")
    public static Predicate<String> builtInHeaderSecretPredicate() {
        return createBuiltInHeaderSecretPredicate();
    }

    public static @NonNull Predicate<String> createBuiltInHeaderSecretPredicate() {
        // Matches only the Authorization header name, ignoring case.
        return value -> HttpHeaders.AUTHORIZATION.equalsIgnoreCase(value);
    }

    /**
     * Case-sensitive and whole-string: "user_credentials" matches while "userCredentials" does
     * not, unlike the exact names below, which ignore case.
     */
    private static final Pattern CREDENTIALS = Pattern.compile(".*credentials.*");

    @Bean
    @Qualifier("audit-request-param-secret-predicate")
    public static Predicate<String> builtInRequestParamSecretPredicate() {
        return createBuiltInRequestParamSecretPredicate();
    }

    public static @NonNull Predicate<String> createBuiltInRequestParamSecretPredicate() {
        // A name is secret when any one predicate holds, for example "PASSWORD" or
        // "Client_Secret".
        return Predicates.anyOf(
                // Exact matcher definitions
                value -> "password".equalsIgnoreCase(value),
                value -> "secret".equalsIgnoreCase(value),
                value -> "key".equalsIgnoreCase(value),
                value -> "token".equalsIgnoreCase(value),

                // Wildcard matcher definitions
                v -> CREDENTIALS.matcher(v).matches(),

                // OAuth specific authorization code grant items
                value -> "client_secret".equalsIgnoreCase(value),
                value -> "refresh_token".equalsIgnoreCase(value),

                // OAuth others
                value -> "subject_token".equalsIgnoreCase(value),
                value -> "client_assertion".equalsIgnoreCase(value),
                value -> "device_code".equalsIgnoreCase(value)
        );
    }

    @Autowired
    public RequestSecretFilter(@Qualifier("audit-header-secret-predicate") Collection<Predicate<String>> auditHeaderSecretPredicates,
                               @Qualifier("audit-request-param-secret-predicate") Collection<Predicate<String>> auditRequestParamSecretPredicates) {

        // The zero-length array only supplies the element type for toArray; an empty collection
        // leaves a predicate that matches no name.
        Predicate<String>[] predicateArray = new Predicate[0];
        this.headerSecretPredicate = Predicates.anyOf(auditHeaderSecretPredicates.toArray(predicateArray));
        this.requestParamSecretPredicate = Predicates.anyOf(auditRequestParamSecretPredicates.toArray(predicateArray));
    }

    public RequestSecretFilter() {
        this(
                List.of(
                        createBuiltInHeaderSecretPredicate()
                ),
                List.of(
                        createBuiltInRequestParamSecretPredicate()
                )
        );
    }

    public boolean isSecretHeader(String headerName) {
        return headerSecretPredicate.test(headerName);
    }

    public boolean isSecretRequestParameter(String parameterName) {
        return requestParamSecretPredicate.test(parameterName);
    }
}
