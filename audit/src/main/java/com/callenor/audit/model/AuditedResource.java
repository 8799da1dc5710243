/*
 * Identifies the resource an audited operation acted on by its URI, with a builder.
 */
package com.callenor.audit.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AuditedResource {
    private String uri;
}
