package com.callenor.audit.service;

import com.callenor.audit.model.AuditedPrincipal;

import java.util.function.Supplier;

/**
 * A simple {@link Supplier&lt;AuditedPrincipal&gt;} providing information on the current user.
 */
public interface AuditedPrincipalSupplier extends Supplier<AuditedPrincipal> {
}
