/*
 * Checks that fields marked with either AuditIgnore annotation are left out of events written by
 * the factory's writer, of audited request bodies, and of diffs between objects.
 */
package com.callenor.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callenor.audit.diff.JsonPatchDiffProvider;
import com.callenor.audit.model.AuditEventBody;
import com.callenor.audit.model.JsonPrinterStyle;
import com.callenor.audit.web.RequestAuditService;
import com.callenor.audit.web.RequestSecretFilter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.junit.jupiter.api.Test;

class AuditIgnoreTest {

    @Data
    @AllArgsConstructor
    static class Account {
        private String name;
        @com.callenor.audit.util.AuditIgnore
        private String password;
        @com.callenor.audit.aspect.AuditIgnore
        private String pin;
    }

    @Test
    void ignoredMembersStayOutOfEventsRequestBodiesAndDiffs() throws Exception {
        AuditEventBody event = TestSupport.event("urn:action:create");
        // The account sits under extra_arguments, so its written form is read back at
        // /extra_arguments/account.
        event.putExtraArgument("account", new Account("ann", "hunter2", "1234"));

        // Parsing the written text back with a plain mapper lets the test compare a JSON tree
        // instead of raw formatting.
        JsonNode written = new ObjectMapper().readTree(
                ObjectMapperFactory.createWrite(JsonPrinterStyle.DENSE_PRINT).writeValueAsString(event));
        JsonNode body = new RequestAuditService(new RequestSecretFilter())
                .getAuditedRequestBody(new Account("ann", "hunter2", "1234"));

        assertEquals("{\"name\":\"ann\"}", written.at("/extra_arguments/account").toString());
        assertEquals("{\"name\":\"ann\"}", body.toString());
        // The two accounts differ only in ignored fields, so the diff has no operations.
        assertTrue(JsonPatchDiffProvider.getDiff(new Account("ann", "old", "1"), new Account("ann", "new", "2")).isEmpty());
    }
}
