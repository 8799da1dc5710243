package com.callenor.audit.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Who performed the audited operation, and the service that acted for them, if any.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AuditedPrincipal {
    private String id;
    private String type;
    private String jti;
    private Actor actor;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Actor {
        private String type;
        private String id;
    }
}
