/*
 * Stores an event's operation state as a plain string. Both the builder and the setter take an
 * AuditEventOutcome and store its getValue().
 */
package com.callenor.audit.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AuditedOutcome {
    @JsonProperty("operation_state")
    private String operationState;

    /**
     * Replaces the builder's String method so callers pass the enum; a null outcome throws when
     * getValue() is called.
     */
    public static class AuditedOutcomeBuilder {
        public AuditedOutcomeBuilder operationState(AuditEventOutcome operationState) {
            this.operationState = operationState.getValue();
            return this;
        }
    }
    public void setOperationState(AuditEventOutcome operationState) {
        this.operationState = operationState.getValue();
    }
}
