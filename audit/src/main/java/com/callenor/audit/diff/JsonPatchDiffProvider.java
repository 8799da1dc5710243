/*
 * Computes a JSON Patch between two objects and adds, for each operation, the value it removed or
 * replaced and a trimmed snapshot of the document after that step. getDiff turns both objects into
 * Jackson trees and asks zjsonpatch for the operations. It then replays them one at a time on a
 * running document, so each operation can read its old value before it is applied. prepareContext
 * copies that document and shrinks its arrays so each snapshot stays small.
 */
package com.callenor.audit.diff;

import com.callenor.audit.ObjectMapperFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.flipkart.zjsonpatch.DiffFlags;
import com.flipkart.zjsonpatch.JsonDiff;
import com.flipkart.zjsonpatch.JsonPatch;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class JsonPatchDiffProvider {
    /**
     * Matches path segments made only of digits, which are the candidate array indices.
     */
    private static final Pattern pattern = Pattern.compile("\\d+");
    private static final ObjectMapper objectMapper = ObjectMapperFactory.create();

    public static List<JsonPatchDiff> getDiff(Object source, Object target) {
        JsonNode jsonSource = source != null ? objectMapper.convertValue(source, JsonNode.class) : null;
        JsonNode jsonTarget = target != null ? objectMapper.convertValue(target, JsonNode.class) : null;

        // This flag keeps changes as add, remove and replace operations instead of folding them
        // into move or copy, so removed values can be recorded.
        JsonNode patch = JsonDiff.asJson(jsonSource, jsonTarget, DiffFlags.dontNormalizeOpIntoMoveAndCopy());
        TypeReference<List<JsonPatchDiff>> type = new TypeReference<>() {};
        List<JsonPatchDiff> jsonDiffPatches = objectMapper.convertValue(patch, type);
        // This is null when source is null; the add branch below then seeds it from the
        // operation's value.
        JsonNode intermediateObject = jsonSource;
        // at each step apply the patch to the current object
        for (JsonPatchDiff patchDiff : jsonDiffPatches) {
            // fill [patchDiff.originalValue] for operators with tracked values (remove | replace)
            if ("remove".equalsIgnoreCase(patchDiff.getOp())) {
                // The old value is read before the operation is applied; at() returns a missing
                // node rather than null for an absent path.
                patchDiff.setOriginalValue(intermediateObject.at(patchDiff.getPath()));
                // drop value from [patchDiff.value] since it won't be needed to describe [remove] operator
                patchDiff.setValue(null);
            }
            if ("replace".equalsIgnoreCase(patchDiff.getOp())) {
                patchDiff.setOriginalValue(intermediateObject.at(patchDiff.getPath()));
            }
            // With no document yet, the added value becomes the whole document and is not applied
            // through JsonPatch.
            if ("add".equalsIgnoreCase(patchDiff.getOp()) && intermediateObject == null) {
                intermediateObject = objectMapper.convertValue(patchDiff.getValue(), JsonNode.class);
                patchDiff.setContext(prepareContext(intermediateObject, patchDiff.getPath()));

                continue;
            }

            // For removal of the root path "", the context is taken from the document before it is
            // removed, and then the running document becomes a JSON null node.
            if ("remove".equalsIgnoreCase(patchDiff.getOp()) && "".equalsIgnoreCase(patchDiff.getPath())) {
                patchDiff.setContext(prepareContext(intermediateObject, patchDiff.getPath()));
                intermediateObject = objectMapper.nullNode();

                continue;
            }

            // The single operation is wrapped as a one-element JSON array and applied. The result
            // is the base for the next operation, so order matters.
            intermediateObject = JsonPatch.apply(objectMapper.convertValue(List.of(patchDiff), JsonNode.class), intermediateObject);
            patchDiff.setContext(prepareContext(intermediateObject, patchDiff.getPath()));
        }

        return jsonDiffPatches;
    }

    private static JsonNode prepareContext(JsonNode object, String patchPath) {
        // Works on a deep copy so trimming never changes the running document in getDiff.
        JsonNode context = object.deepCopy();
        // For a scalar target, arrays among the parent's fields are emptied, so "/user/name"
        // clears the arrays directly under "/user". For an object target, arrays among its own
        // fields are emptied.
        if (context.at(patchPath).isValueNode()) {
            context.at(patchPath.substring(0, patchPath.lastIndexOf("/"))).fields().forEachRemaining(entry -> {
                if (entry.getValue().isArray())
                    ((ArrayNode) entry.getValue()).removeAll();
            });
        } else if (context.at(patchPath).isObject()) {
            context.at(patchPath).fields().forEachRemaining(entry -> {
                if (entry.getValue().isArray())
                    ((ArrayNode) entry.getValue()).removeAll();
            });
        }
        // For example, "/items/3/tags/1/x" splits into "", "items", "3", "tags", "1", "x".
        String[] pathArray = patchPath.split("/");
        for (int i = 0; i < pathArray.length; i++) {
            // The last segment is skipped, so a target that is itself an array element is not
            // trimmed here.
            if (!pattern.matcher(pathArray[i]).matches() || i == pathArray.length - 1)
                continue;
            String path = String.join("/", Arrays.copyOfRange(pathArray, 0, i));
            // A numeric key of an object is no index, so that object is left whole.
            if (!(context.at(path) instanceof ArrayNode arrayNode))
                continue;
            // Only the element on the path is kept. In the example, "/items" shrinks to its fourth
            // element alone.
            JsonNode nodeToKeep = arrayNode.get(Integer.parseInt(pathArray[i]));
            arrayNode.removeAll();
            arrayNode.add(nodeToKeep);
            // The segment is rewritten to "0" so later prefixes point into the trimmed array. In
            // the example, the next prefix becomes "/items/0/tags".
            pathArray[i] = "0";
        }
        return context;
    }
}
