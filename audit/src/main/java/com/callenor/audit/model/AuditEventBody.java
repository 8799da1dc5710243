/*
 * Holds one audit event: who acted, on what, which action, its outcome, when, and in what context,
 * plus a free-form argument map. Jackson omits null fields when writing it. The argument map
 * starts null and is created by whichever put method runs first.
 */
package com.callenor.audit.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuditEventBody {
    private AuditedPrincipal principal;
    private AuditedResource resource;
    private AuditedAction action;
    private AuditedOutcome outcome;
    private Instant timestamp;
    private AuditedContext context;

    /**
     * Written as "extra_arguments"; while it stays null, the key is absent from the JSON.
     */
    @JsonProperty("extra_arguments")
    private Map<String, Object> extraArguments;

    public void putExtraArgument(String key, Object value) {
        if (extraArguments == null) {
            extraArguments = new HashMap<>();
        }
        extraArguments.put(key, value);
    }

    /**
     * Copies every entry into the map; an incoming key that already exists replaces the earlier
     * value.
     */
    public void putExtraArguments(Map<String, Object> arguments) {
        if (extraArguments == null) {
            extraArguments = new HashMap<>();
        }
        extraArguments.putAll(arguments);
    }
}
