package com.callenor.audit.aspect;

import com.callenor.audit.model.AuditEventBody;

import org.springframework.core.NamedThreadLocal;

/**
 * If the logger is enabled, each generated audit event is stored in a thread located variable,
 * enabling other areas of the system to view and modify them
 */
public class AuditEventContextHolder {

    /**
     * Holds one event per thread. A pooled thread keeps its value across tasks until it is
     * removed.
     */
    private static final ThreadLocal<AuditEventBody> auditEventContextHolder = new NamedThreadLocal<>(
            "Audit event body");
    
    public static AuditEventBody getAuditEvent() {
        return auditEventContextHolder.get();
    }
    
    public static void setAuditEvent(AuditEventBody auditEventBody) {
        auditEventContextHolder.set(auditEventBody);
    }
    
    /**
     * Removes the entry rather than setting null, which releases the thread's slot.
     */
    public static void resetAuditEvent() {
        auditEventContextHolder.remove();
    }
}
