/*
 * Makes Jackson treat members annotated with AuditIgnore as ignored, alongside its usual ignore
 * annotations.
 */
package com.callenor.audit.util;

import com.callenor.audit.aspect.AuditIgnore;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

public class AuditAnnotationIntrospector extends JacksonAnnotationIntrospector {
  @Override
  public boolean hasIgnoreMarker(final AnnotatedMember m) {
    if (_findAnnotation(m, AuditIgnore.class) != null) {
      return true;
    }
    // Otherwise defer to Jackson's default check, so JsonIgnore still applies.
    return super.hasIgnoreMarker(m);
  }
}
