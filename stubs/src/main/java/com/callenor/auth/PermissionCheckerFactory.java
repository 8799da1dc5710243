/*
 * Stand-in for the maker's auth client library, which no registry serves: builds the permission
 * checker for the trusted issuers and the policy service.
 */
package com.callenor.auth;

import brave.Tracing;

import com.callenor.auth.model.IssuerInfo;

import java.util.List;

public final class PermissionCheckerFactory {
    private PermissionCheckerFactory() {}

    public static PermissionChecker create(List<IssuerInfo> issuers,
                                           String policyEvaluationRequester,
                                           String policyEvaluationUri,
                                           Tracing tracing) {
        return new PermissionChecker(issuers, policyEvaluationRequester, policyEvaluationUri, tracing);
    }
}
