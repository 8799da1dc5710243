/*
 * Checks AuditableActionExecutor's builder chain with an AuditEventLogger that collects every
 * event in a list. A started event is logged when logStarted is set, the action runs with a
 * context where it can store subjects from before and after, and then completed is logged with a
 * JSON Patch diff of those subjects, or failed with the thrown exception. The outcomes helper
 * reads the operation state of each collected event in order, so tests can assert the sequence.
 */
package com.callenor.audit.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.callenor.audit.diff.JsonPatchDiff;
import com.callenor.audit.exception.InvalidActionExecutorStateException;
import com.callenor.audit.model.AuditEventBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AuditableActionExecutorTest {
    private final List<AuditEventBody> events = new ArrayList<>();
    /**
     * AuditEventLogger is used as a functional interface, so each logged event is added to the
     * list.
     */
    private final AuditEventLogger logger = events::add;

    private List<String> outcomes() {
        return events.stream().map(event -> event.getOutcome().getOperationState()).toList();
    }

    @Test
    void logsStartedThenCompletedWithTheDiffOfTheSubjects() {
        String result = AuditableActionExecutor.create(logger, "urn:action:rename", "urn:resource:item/1")
                .logStarted(Map.of("requested_by", "tester"))
                .action(context -> {
                    context.setLogSubjectBeforeAction(Map.of("name", "old"));
                    context.setLogSubjectAfterAction(Map.of("name", "new"));
                    return "renamed";
                })
                .logCompleted(renamed -> Map.of("result", renamed))
                .logFailed(ex -> Map.of("error", ex.getMessage()))
                .execute();

        assertEquals("renamed", result);
        assertEquals(List.of("started", "completed"), outcomes());
        assertEquals("urn:action:rename", events.get(0).getAction().getUri());
        assertEquals("urn:resource:item/1", events.get(0).getResource().getUri());
        assertEquals(Map.of("requested_by", "tester"), events.get(0).getExtraArguments());
        // The completed function received the action's result, renamed, and its map sits beside
        // the diff under extra_arguments.
        Map<String, Object> completed = events.get(1).getExtraArguments();
        assertEquals("renamed", completed.get("result"));
        // The diff is stored under the diff key as a list of JsonPatchDiff, so this cast is
        // unchecked.
        JsonPatchDiff diff = ((List<JsonPatchDiff>) completed.get("diff")).get(0);
        assertEquals("replace", diff.getOp());
        assertEquals("/name", diff.getPath());
        // original_value holds the earlier name and value the later one, from the single replace
        // at /name.
        assertEquals("old", diff.getOriginalValue().asText());
        assertEquals("new", diff.getValue().asText());
    }

    @Test
    void aCompletedSupplierReturningNullStillLogsTheDiffAndReturnsTheResult() {
        String result = AuditableActionExecutor.create(logger, "urn:action:rename", "urn:resource:item/1")
                .action(context -> {
                    context.setLogSubjectBeforeAction(Map.of("name", "old"));
                    context.setLogSubjectAfterAction(Map.of("name", "new"));
                    return "renamed";
                })
                .logCompleted(() -> null)
                .logFailed(ex -> Map.of())
                .execute();

        assertEquals("renamed", result);
        // Without logStarted no started event is written.
        assertEquals(List.of("completed"), outcomes());
        // The completed supplier returned null, yet the event still holds the diff and nothing
        // else.
        assertEquals(Set.of("diff"), events.get(0).getExtraArguments().keySet());
    }

    @Test
    void aFailingActionLogsFailedAndIsRethrown() {
        IllegalStateException failure = new IllegalStateException("store is down");

        // The action's exception comes back as the same instance, after the failed event is
        // logged.
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () ->
                AuditableActionExecutor.create(logger, "urn:action:delete", "urn:resource:item/1")
                        .logStarted(Map.of())
                        .action(context -> { throw failure; })
                        .logCompleted(() -> Map.of())
                        .logFailed(ex -> Map.of("error", ex.getMessage()))
                        .execute());

        assertSame(failure, thrown);
        assertEquals(List.of("started", "failed"), outcomes());
        // The failed event's extra arguments equal logFailed's map exactly, with no diff added.
        assertEquals(Map.of("error", "store is down"), events.get(1).getExtraArguments());
    }

    @Test
    void withoutAnActionNothingRunsOrIsLogged() {
        // With no action set, execute throws before logging, so even logStarted writes nothing.
        assertThrows(InvalidActionExecutorStateException.class, () ->
                AuditableActionExecutor.create(logger, "urn:action:noop", "urn:resource:none")
                        .logStarted(Map.of())
                        .execute());
        assertFalse(events.iterator().hasNext());
    }
}
