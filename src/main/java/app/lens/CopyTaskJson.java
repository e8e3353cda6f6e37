/*
 * Turns a CopyTask into a Gson JsonObject, adding the type, connection ID and source and target
 * database and collection on every call.
 */
package app.lens;

import com.google.gson.JsonObject;

final class CopyTaskJson {

    private CopyTaskJson() {}

    static JsonObject toJson(CopyTask task) {
        JsonObject json = new JsonObject();
        json.addProperty("type", task.getType());
        // projectId, query and projection are left out entirely when null instead of being
        // written.
        if (task.projectId() != null) {
            json.addProperty("projectId", task.projectId());
        }
        json.addProperty("connectionId", task.connectionId());
        json.addProperty("sourceDatabase", task.sourceDatabase());
        json.addProperty("sourceCollection", task.sourceCollection());
        json.addProperty("targetDatabase", task.targetDatabase());
        json.addProperty("targetCollection", task.targetCollection());
        if (task.query() != null) {
            json.addProperty("query", task.query());
        }
        if (task.projection() != null) {
            json.addProperty("projection", task.projection());
        }
        return json;
    }
}
