/*
 * Picks indented or compact JSON output; AuditEventLoggerConfig defaults to PRETTY_PRINT.
 */
package com.callenor.audit.model;

public enum JsonPrinterStyle {
    PRETTY_PRINT, DENSE_PRINT
}
