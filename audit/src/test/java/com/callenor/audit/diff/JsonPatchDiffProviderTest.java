/*
 * Checks what JsonPatchDiffProvider.getDiff returns for two JSON trees: patch ops with the values
 * they replaced or removed, and a context copied from the new document and trimmed around each
 * change. Tests write JSON with single quotes, which json() swaps for double quotes before
 * parsing.
 */
package com.callenor.audit.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class JsonPatchDiffProviderTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static JsonNode json(String text) throws Exception {
        // Every single quote becomes a double quote, so test JSON can't hold apostrophes in its
        // text.
        return MAPPER.readTree(text.replace('\'', '"'));
    }

    @Test
    void opsCarryTheOriginalValueAndATrimmedContext() throws Exception {
        JsonNode before = json("{'name': 'order', 'tags': ['a', 'b'], 'items': [{'id': 1, 'name': 'one'}, {'id': 2, 'name': 'two'}]}");
        JsonNode after = json("{'name': 'order', 'tags': ['a'], 'items': [{'id': 1, 'name': 'one'}, {'id': 2, 'name': 'TWO'}]}");

        List<JsonPatchDiff> diff = JsonPatchDiffProvider.getDiff(before, after);

        // One replace for the renamed item and one remove for the dropped tag; the unchanged first
        // item yields no op.
        assertEquals(2, diff.size());
        JsonPatchDiff replace = diff.stream().filter(op -> op.getOp().equals("replace")).findFirst().orElseThrow();
        assertEquals("/items/1/name", replace.getPath());
        assertEquals(json("'TWO'"), replace.getValue());
        assertEquals(json("'two'"), replace.getOriginalValue());
        // The items array is cut to the changed element; arrays elsewhere stay whole.
        assertEquals(json("{'name': 'order', 'tags': ['a'], 'items': [{'id': 2, 'name': 'TWO'}]}"), replace.getContext());

        JsonPatchDiff remove = diff.stream().filter(op -> op.getOp().equals("remove")).findFirst().orElseThrow();
        assertEquals("/tags/1", remove.getPath());
        // A remove carries no value, so that field is left out of its JSON.
        assertNull(remove.getValue());
        assertEquals(json("'b'"), remove.getOriginalValue());
    }

    @Test
    void aChangedValueEmptiesTheArraysBesideIt() throws Exception {
        List<JsonPatchDiff> diff = JsonPatchDiffProvider.getDiff(
                json("{'owner': {'name': 'ann', 'roles': ['admin']}}"),
                json("{'owner': {'name': 'bob', 'roles': ['admin']}}"));

        // The roles array sits in the same object as the changed name, so the context keeps it
        // only as an empty array.
        assertEquals(json("{'owner': {'name': 'bob', 'roles': []}}"), diff.get(0).getContext());
    }

    @Test
    void numericKeysOfAnObjectAreNotTakenForArrayIndexes() throws Exception {
        JsonNode after = json("{'prices': {'12': {'amount': 2}}}");

        JsonPatchDiff diff = JsonPatchDiffProvider.getDiff(json("{'prices': {'12': {'amount': 1}}}"), after).get(0);

        // The key 12 belongs to an object, so it stays in the path and the context is the whole
        // new document, with no array to cut.
        assertEquals("/prices/12/amount", diff.getPath());
        assertEquals(after, diff.getContext());
    }

    @Test
    void diffsFromAndToNothingAddOrRemoveTheWholeDocument() throws Exception {
        JsonNode document = json("{'name': 'order'}");

        // A null side yields a single op whose context is the whole document.
        JsonPatchDiff added = JsonPatchDiffProvider.getDiff(null, document).get(0);
        JsonPatchDiff removed = JsonPatchDiffProvider.getDiff(document, null).get(0);

        assertEquals("add", added.getOp());
        assertEquals(document, added.getContext());
        assertEquals("remove", removed.getOp());
        assertEquals(document, removed.getOriginalValue());
        assertEquals(document, removed.getContext());
    }
}
