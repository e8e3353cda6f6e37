package app.lens;

import com.google.gson.JsonObject;

/**
 * Shapes an {@link AggregationTask} into the JSON object the 3T Lens request carries.
 */
final class ImportTaskJson {

    private ImportTaskJson() {
    }

    /**
     * Builds one aggregation item; the optional keys are written only when set.
     *
     * @param task the aggregation unit
     * @return the JSON object for the 3T Lens request
     */
    static JsonObject toJson(AggregationTask task) {
        JsonObject json = new JsonObject();

        json.addProperty("type", task.type());
        // projectId and outCollection are left out when null.
        if (task.projectId() != null) {
            json.addProperty("projectId", task.projectId());
        }
        json.addProperty("connectionId", task.connectionId());
        json.addProperty("database", task.database());
        json.addProperty("collection", task.collection());
        json.addProperty("pipeline", task.pipeline());
        if (task.outCollection() != null) {
            json.addProperty("outCollection", task.outCollection());
        }
        // allowDiskUse is written only when true, so a false value shows as the key being absent.
        if (task.allowDiskUse()) {
            json.addProperty("allowDiskUse", true);
        }

        return json;
    }
}
