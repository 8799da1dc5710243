package com.callenor.audit.logger;

import com.callenor.audit.model.AuditEventBody;

/**
 * EmittingAuditEventLogger rejects null events and events missing a trace or span id.
 */
public interface AuditEventLogger {

    /**
     * @param auditEvent: audit event to be logged
     */
    void log(AuditEventBody auditEvent);
}
