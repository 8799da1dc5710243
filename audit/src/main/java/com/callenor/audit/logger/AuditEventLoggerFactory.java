/*
 * Builds an EmittingAuditEventLogger from a list of emitters and rejects a null or empty list
 * before construction, which performs the same check again.
 */
package com.callenor.audit.logger;

import com.callenor.audit.emitter.AuditEventLogEmitter;

import java.util.List;

public final class AuditEventLoggerFactory {
    private AuditEventLoggerFactory() {}

    public static EmittingAuditEventLogger create(List<AuditEventLogEmitter> emitters) {
        if (emitters == null || emitters.isEmpty()) {
            throw new IllegalArgumentException("emitters must not be null or empty");
        }
        return new EmittingAuditEventLogger(emitters);
    }
}
