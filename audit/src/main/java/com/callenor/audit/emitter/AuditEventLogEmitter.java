/*
 * A single-method contract for writing one audit event to some output.
 */
package com.callenor.audit.emitter;

import com.callenor.audit.model.AuditEventBody;

@FunctionalInterface
public interface AuditEventLogEmitter {
    void emit(AuditEventBody auditEvent);
}
