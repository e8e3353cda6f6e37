/*
 * Turns a ViewDefinition into a Gson JsonObject: type, connection ID, database, source collection
 * and view name are added on every call, while projectId, query and projection are added only when
 * non-null.
 */
package app.lens;

import com.google.gson.JsonObject;

final class ViewTaskJson {

    private ViewTaskJson() {}

    static JsonObject toJson(ViewDefinition task) {
        JsonObject json = new JsonObject();
        json.addProperty("type", task.getType());
        if (task.projectId() != null) {
            json.addProperty("projectId", task.projectId());
        }
        json.addProperty("connectionId", task.connectionId());
        json.addProperty("database", task.database());
        json.addProperty("sourceCollection", task.sourceCollection());
        json.addProperty("viewName", task.viewName());
        if (task.query() != null) {
            json.addProperty("query", task.query());
        }
        if (task.projection() != null) {
            json.addProperty("projection", task.projection());
        }
        return json;
    }
}
