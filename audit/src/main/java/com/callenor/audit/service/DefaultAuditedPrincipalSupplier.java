/*
 * Describes who is acting for an audit event by inspecting the Spring Security authentication
 * bound to the current thread. No authentication yields the configured service client id as a
 * service principal. An anonymous token yields an anonymous user acted on by that service. A JWT
 * yields its name and jti claim, with the azp claim as actor. Any other authentication yields its
 * name with type unknown.
 */
package com.callenor.audit.service;

import com.callenor.audit.model.AuditedPrincipal;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

@Slf4j
public class DefaultAuditedPrincipalSupplier implements AuditedPrincipalSupplier {

    /**
     * Identifies this service itself; it is the principal id when no one is authenticated and the
     * actor for anonymous requests.
     */
    private final String serviceClientId;

    public DefaultAuditedPrincipalSupplier(String serviceClientId) {
        this.serviceClientId = serviceClientId;
    }

    @Override
    public AuditedPrincipal get() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        if (authentication == null) {
            return AuditedPrincipal.builder()
                    .id(serviceClientId)
                    .type("service")
                    .build();
        } else if (authentication instanceof AnonymousAuthenticationToken) {
            return AuditedPrincipal.builder()
                    .id("anonymous")
                    .type("user")
                    .actor(new AuditedPrincipal.Actor("service", serviceClientId))
                    .build();

        } else if (authentication instanceof JwtAuthenticationToken jwtAuthenticationToken) {
            // The azp claim decides the type: a token whose name equals azp, for example both
            // "billing-client", is recorded as a service, and anything else as a user; a null azp
            // leaves the actor id null.
            String azp = (String) jwtAuthenticationToken.getTokenAttributes().get("azp");

            return AuditedPrincipal.builder()
                    .id(jwtAuthenticationToken.getName())
                    .type(Objects.equals(jwtAuthenticationToken.getName(), azp) ? "service" : "user")
                    .jti((String) jwtAuthenticationToken.getTokenAttributes().get("jti"))
                    .actor(new AuditedPrincipal.Actor("service", azp))
                    .build();

        } else {
            return AuditedPrincipal.builder()
                    .id(authentication.getName())
                    .type("unknown")
                    .build();
        }
    }
}
