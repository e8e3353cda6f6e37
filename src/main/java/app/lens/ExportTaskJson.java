package app.lens;

import com.google.gson.JsonObject;

/**
 * Shapes an {@link ExportTask} into the JSON object the 3T Lens request carries.
 */
final class ExportTaskJson {

    private ExportTaskJson() {
    }

    /**
     * Builds one export item; the optional keys are written only when set.
     *
     * @param task the export unit
     * @return the JSON object for the 3T Lens request
     */
    static JsonObject toJson(ExportTask task) {
        JsonObject json = new JsonObject();

        json.addProperty("type", task.type());
        if (task.projectId() != null) {
            json.addProperty("projectId", task.projectId());
        }
        json.addProperty("connectionId", task.connectionId());
        json.addProperty("database", task.database());
        json.addProperty("collection", task.collection());
        // The format is written as its enum constant name.
        json.addProperty("format", task.format().name());
        json.addProperty("destination", task.destination());

        // Blank query or projection text translates to null, so these keys are then left out.
        addIfPresent(json, "filter", task.filter());
        addIfPresent(json, "projection", task.projection());
        // jsonFormat applies only to JSON exports.
        if (task.format() == ExportFormat.JSON) {
            addIfPresent(json, "jsonFormat", task.jsonFormat());
        }

        return json;
    }

    /**
     * A null value leaves the key out instead of writing a JSON null.
     */
    private static void addIfPresent(JsonObject json, String name, String value) {
        if (value != null) {
            json.addProperty(name, value);
        }
    }
}
