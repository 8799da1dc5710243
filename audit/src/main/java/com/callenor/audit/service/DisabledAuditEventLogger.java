package com.callenor.audit.service;

import com.callenor.audit.logger.AuditEventLogger;
import com.callenor.audit.model.AuditEventBody;

/**
 * An Audit Event Logger that will never publish an audit entry.
 */
public class DisabledAuditEventLogger implements AuditEventLogger {

    /**
     * Discards every event, so no emitter is ever reached.
     */
    @Override
    public void log(AuditEventBody auditEventBody) {
        // do nothing.
    }
}
