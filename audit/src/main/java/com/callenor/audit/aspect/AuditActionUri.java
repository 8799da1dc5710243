package com.callenor.audit.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to add an action URI to the audit event. Typically consumed by the audit logger.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuditActionUri {
    /**
     * Kept at runtime so it can be read reflectively from the controller method.
     */
    String value();
}
