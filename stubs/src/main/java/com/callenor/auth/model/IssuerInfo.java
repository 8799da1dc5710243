/*
 * Stand-in for the maker's auth client library, which no registry serves: one trusted token
 * issuer, the audiences it may issue for and the resolver of its signing keys.
 */
package com.callenor.auth.model;

import com.callenor.auth.keyresolver.CachingIssuerPubKeyJwksResolver;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class IssuerInfo {
    String issuerUri;
    List<String> allowedAudiences;
    CachingIssuerPubKeyJwksResolver publicKeyResolver;

    public static class IssuerInfoBuilder {
        public static IssuerInfoBuilder builder() {
            return new IssuerInfoBuilder();
        }
    }
}
