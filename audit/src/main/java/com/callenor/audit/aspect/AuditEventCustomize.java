package com.callenor.audit.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to tell to spring what kind of customizer should be used with audited event.
 * This annotation could be placed on a method, on a controller class or on a package.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.PACKAGE})
public @interface AuditEventCustomize {

    // Subclass of AuditEventCustomizer to apply. Any hook it does not override returns the event
    // unchanged.
    Class<? extends AuditEventCustomizer> value();
}
