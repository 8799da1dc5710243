package com.callenor.audit.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * When present, audit events generated from the annotated controller method will be filtered by the `headers` included in this annotation.
 * This can be used to remove headers which have private information such as `Authorization`.
 * This uses the Spring `StringUtils#pattern` and is case-insensitive.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface AuditIgnoreHeaders {
    // Header names or patterns, matched case-insensitively. The default is an empty list.
    String[] value() default {};
    boolean rewriteHeaderValues() default true;
    // Written in place of a matched header's value when rewriteHeaderValues is true.
    String rewriteCharSequence() default "***";
}
