package t3.compare.row.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Compares two versions of a document field by field (top-level fields).
 */
public class DocumentDiffer {

    /**
     * The update steps that turn {@code to} into {@code from}: a {"$set": {field: value}} for each
     * field of from that to lacks or holds with another value, and an {"$unset": {field: ""}} for
     * each field only to has. Empty when both are equal; a null side counts as an empty document.
     */
    public List<Bson> diff(Document from, Document to) {
        Document a = from == null ? new Document() : from;
        Document b = to == null ? new Document() : to;
        List<Bson> steps = new ArrayList<>();
        for (Map.Entry<String, Object> field : a.entrySet()) {
            // Values compare by equals, so nested documents and lists match by content. Example:
            // from {a:1, b:2} and to {a:1, b:3, c:4} give $set b:2, then $unset c.
            if (!b.containsKey(field.getKey()) || !Objects.equals(b.get(field.getKey()), field.getValue())) {
                steps.add(new Document("$set", new Document(field.getKey(), field.getValue())));
            }
        }
        // The $unset steps follow all $set steps.
        for (String key : b.keySet()) {
            if (!a.containsKey(key)) {
                steps.add(new Document("$unset", new Document(key, "")));
            }
        }
        return steps;
    }
}
