/*
 * Stand-in for the maker's auth client library, which no registry serves: resolves an issuer's
 * public signing keys from <issuer>/.well-known/jwks.json and keeps them until a key id is unknown.
 */
package com.callenor.auth.keyresolver;

import com.callenor.auth.exception.HttpRequestFailedException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;

public class CachingIssuerPubKeyJwksResolver {

    private final URI jwksUri;
    private JWKSet cachedKeys;

    public CachingIssuerPubKeyJwksResolver(String issuerUri) {
        this.jwksUri = URI.create(issuerUri.replaceAll("/+$", "") + "/.well-known/jwks.json");
    }

    /**
     * Returns the key with this id, or null when the issuer does not publish one. An unknown id
     * fetches the keys again, so a rotated key is found.
     */
    public synchronized JWK resolve(String keyId) {
        if (cachedKeys == null || cachedKeys.getKeyByKeyId(keyId) == null) {
            try {
                cachedKeys = JWKSet.load(jwksUri.toURL());
            } catch (IOException | ParseException ex) {
                throw new HttpRequestFailedException(String.format("Failed request GET %s", jwksUri), ex);
            }
        }
        return cachedKeys.getKeyByKeyId(keyId);
    }
}
