/*
 * Holds auditing settings with defaults: enabled true, pretty-printed JSON and an unset service
 * client id.
 */
package com.callenor.audit.config;

import com.callenor.audit.model.JsonPrinterStyle;

import lombok.Data;

@Data
public abstract class AuditEventLoggerProperties {
	private boolean enabled = true;
	private JsonPrinterStyle jsonPrinterStyle = JsonPrinterStyle.PRETTY_PRINT;
	private String serviceClientId;
}
