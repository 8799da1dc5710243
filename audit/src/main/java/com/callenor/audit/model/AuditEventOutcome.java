package com.callenor.audit.model;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The stage of an audited operation; its JSON form is the lower-case value.
 */
@Getter
@AllArgsConstructor
public enum AuditEventOutcome {
    STARTED("started"),
    COMPLETED("completed"),
    FAILED("failed");

    @JsonValue
    private final String value;
}
