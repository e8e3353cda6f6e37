package t3.history.query.entry.change;

import java.util.Optional;

import org.bson.Document;

/**
 * One step of a change: a field set to a value ({"path": value}) or a field removed
 * ({"path": ""}).
 */
public final class ChangeRequest {

    private final Document set;
    private final Document unset;

    private ChangeRequest(Document set, Document unset) {
        this.set = set;
        this.unset = unset;
    }

    public static ChangeRequest set(Document set) {
        return new ChangeRequest(set, null);
    }

    public static ChangeRequest unset(Document unset) {
        return new ChangeRequest(null, unset);
    }

    public Optional<Document> getSetDocument() {
        return Optional.ofNullable(set);
    }

    public Optional<Document> getUnsetDocument() {
        return Optional.ofNullable(unset);
    }
}
