/*
 * Supplies a base class whose three hooks receive the audit event body before a controller runs,
 * after it returns and after it throws, and return the body to use from then on; each hook hands
 * back its input unchanged unless a subclass overrides it.
 */
package com.callenor.audit.aspect;

import com.callenor.audit.model.AuditEventBody;

import java.lang.reflect.Parameter;

import org.springframework.lang.Nullable;

/**
 * This abstraction should be used in cases when it is required to add ad-hoc data to the audit event.
 */
public abstract class AuditEventCustomizer {

    /**
     * Shared instance with no overrides, so every hook passes the event body through untouched.
     */
    public static final AuditEventCustomizer NOOP_AUDIT_EVENT_CUSTOMIZER = new AuditEventCustomizer() {};

    public AuditEventBody beforeController(final AuditEventBody eventBody,
                                           @Nullable final Parameter[] methodParameters,
                                           @Nullable final Object[] methodArguments) {
        return eventBody;
    }

    public AuditEventBody afterController(final AuditEventBody eventBody,
                                          @Nullable final Parameter[] methodParameters,
                                          @Nullable final Object[] methodArguments,
                                          @Nullable final Object controllerResult) {
        return eventBody;
    }

    /**
     * Receives the thrown exception in place of a controller result; parameters and arguments may
     * still be null.
     */
    public AuditEventBody onException(final AuditEventBody eventBody,
                                      @Nullable final Parameter[] methodParameters,
                                      @Nullable final Object[] methodArguments,
                                      final Throwable exception) {
        return eventBody;
    }

    public static final class NoopAuditEventCustomizer extends AuditEventCustomizer {
        private NoopAuditEventCustomizer() {
        }
    }
}
