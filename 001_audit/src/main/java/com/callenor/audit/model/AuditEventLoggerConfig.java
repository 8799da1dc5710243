package com.callenor.audit.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuditEventLoggerConfig {
    /**
     * The no-args constructor leaves pretty printing on unless a caller sets another style.
     */
    private JsonPrinterStyle jsonPrinterStyle = JsonPrinterStyle.PRETTY_PRINT;
}
