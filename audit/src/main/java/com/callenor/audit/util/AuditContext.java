/*
 * Marks a method parameter with a required string value; runtime retention lets reflection read it
 * while the program runs.
 */
package com.callenor.audit.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditContext {

  String value();

}
