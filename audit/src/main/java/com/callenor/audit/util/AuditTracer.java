package com.callenor.audit.util;

/**
 * Implementations supply ids of the active trace and span, and record errors on it.
 */
public interface AuditTracer {

  /**
   * Returns the current trace id, if any
   */
  String currentTraceId();

  /**
   * Returns the current span id, if any
   */
  String currentSpanId();

  /**
   * Records an error on the current span
   */
  void setCurrentSpanError(Throwable throwable);

}
