/*
 * As a Jackson mix-in, it makes target types serialize through the filter registered under the id
 * AuditIgnoreFilter.
 */
package com.callenor.audit.util;

import com.fasterxml.jackson.annotation.JsonFilter;

@JsonFilter("AuditIgnoreFilter")
public abstract class AuditIgnoreFilterMixin {

}
