package com.callenor.audit.diff;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One JSON Patch operation, with the value it replaced or removed and a trimmed snapshot of the
 * document around the change. Null fields are left out, so it can be applied as a plain op.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JsonPatchDiff {
    private String op;
    private String path;
    private JsonNode value;

    @JsonProperty("original_value")
    private JsonNode originalValue;

    private JsonNode context;
}
