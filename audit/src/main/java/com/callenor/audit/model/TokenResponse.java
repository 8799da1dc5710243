/*
 * Holds the token endpoint's JSON answer, read through its snake_case property names.
 */
package com.callenor.audit.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TokenResponse {
    @JsonProperty("access_token")
    private String accessToken;

    /**
     * A primitive, so an absent expires_in stays zero.
     */
    @JsonProperty("expires_in")
    private long expiryInSeconds;
}
