/*
 * Carries the request context of an audit event. Jackson writes the IP, trace and span ids under
 * snake_case names.
 */
package com.callenor.audit.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AuditedContext {
    private String type;
    @JsonProperty("inbound_ip")
    private String inboundIp;

    @JsonProperty("trace_id")
    private String traceId;

    @JsonProperty("span_id")
    private String spanId;

    @JsonIgnore
    private Object logSubjectBeforeAction;
    @JsonIgnore
    private Object logSubjectAfterAction;
}
