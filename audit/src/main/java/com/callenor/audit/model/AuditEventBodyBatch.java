/*
 * Lombok-generated mutable holder for a list of audit event bodies; the no-args constructor leaves
 * the list null.
 */
package com.callenor.audit.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AuditEventBodyBatch {
    private List<AuditEventBody> events;
}
