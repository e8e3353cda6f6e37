package app.lens;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Consumer;

/**
 * Shapes a {@link ComparisonTask} into the JSON object the 3T Lens request carries.
 */
final class ComparisonTaskJson {

    private ComparisonTaskJson() {
    }

    /**
     * Produces the JSON object for one compare unit; optional lists and numbers are written only when set.
     *
     * @param task the compare unit
     * @return the JSON object for the 3T Lens request
     */
    static JsonObject toJson(ComparisonTask task) {
        JsonObject json = new JsonObject();

        json.addProperty("type", task.type());
        // Keys are the prefix plus a name, for example "sourceConnectionId" or
        // "targetCollectionName".
        addEndpoint(json, "source", task.source());
        addEndpoint(json, "target", task.target());
        addCompareOptions(json, task.options());

        return json;
    }

    private static void addEndpoint(JsonObject json, String prefix, CollectionLocation endpoint) {
        json.addProperty(prefix + "ConnectionId", endpoint.connectionId());
        json.addProperty(prefix + "DatabaseName", endpoint.database());
        json.addProperty(prefix + "CollectionName", endpoint.collection());
    }

    private static void addCompareOptions(JsonObject json, CompareConfig options) {
        // matchFields is always written. The compare mapper never leaves it empty and falls back
        // to _id.
        json.add("matchFields", toJsonArray(options.matchFields()));
        json.addProperty("compareMode", options.compareMode());
        // comparisonFields and ignoredFields are set by the mapper only under their own compare
        // modes, so at most one of them appears.
        if (options.comparisonFields() != null) {
            json.add("comparisonFields", toJsonArray(options.comparisonFields()));
        }

        if (options.ignoredFields() != null) {
            json.add("ignoredFields", toJsonArray(options.ignoredFields()));
        }

        // A null batch size comes from a row batch size that was not positive.
        if (options.batchSize() != null) {
            json.addProperty("batchSize", options.batchSize());
        }

        // The boolean flags are always written, even when false.
        json.addProperty("treatNumbersEqually", options.treatNumbersEqually());
        json.addProperty("compareFloatsWithTolerance", options.compareFloatsWithTolerance());
        // A null tolerance comes from a row tolerance that was NaN or infinite.
        if (options.floatComparisonTolerance() != null) {
            json.addProperty("floatComparisonTolerance", options.floatComparisonTolerance());
        }
        json.addProperty("treatNullAsMissing", options.treatNullAsMissing());
    }

    private static JsonArray toJsonArray(List values) {
        JsonArray array = new JsonArray();

        // The cast selects the add(String) overload of JsonArray.
        values.forEach((Consumer<String>) array::add);
        return array;
    }
}
