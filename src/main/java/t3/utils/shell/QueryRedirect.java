/*
 * Describes a query the shell reported for redirection, holding its target database and
 * collection. fromDocument reads the "redirect" section of the shell state: the "type" field
 * chooses a FindRedirect for "find" or a ShellQueryInfo for "aggregate". Each part of the "data"
 * document is read through getOrThrow, so a value of the wrong type becomes an
 * InvalidValueException with a readable message instead of a raw cast failure.
 */
package t3.utils.shell;

import java.util.List;

import org.bson.Document;

import app.utils.InvalidCollationStrengthException;
import app.utils.ThrowingSupplier;

public abstract class QueryRedirect {
    private final String collection;
    private final String database;

    QueryRedirect(String database, String collection) {
        this.database = database;
        this.collection = collection;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    /**
     * Any exception from the supplier, such as a ClassCastException, is replaced by an
     * InvalidValueException carrying the message.
     */
    private static Object getOrThrow(ThrowingSupplier value, String message) throws InvalidValueException {
        try {
            return value.get();
        } catch (Exception ex) {
            throw new InvalidValueException(message);
        }
    }

    /**
     * Returns null for a null element or for a type other than "find" or "aggregate".
     */
    public static QueryRedirect fromDocument(Document element) throws InvalidValueException, InvalidCollationStrengthException {
        if (element == null) {
            return null;
        }

        QueryRedirect command = null;
        if (element.get("type").equals("find")) {
            Document data = (Document) element.get("data");

            // skip and limit must be doubles and are rounded, e.g. 2.6 gives 3; an integer value
            // fails getDouble and becomes an InvalidValueException.
            command = new FindRedirect(
                    data.getString("database"),
                    data.getString("collection"),
                    (Document) getOrThrow(() -> (Document) data.get("query"), "Query's selection filter must be an object."),
                    (Document) getOrThrow(() -> (Document) data.get("fields"), "Query's projection parameter must be an object."),
                    (Document) getOrThrow(() -> (Document) data.get("sort"), "Query's sort parameter must be an object."),
                    (Integer) getOrThrow(() -> (int) Math.round(data.getDouble("skip")), "The starting point of the result set ('skip') must be a number."),
                        (Integer) getOrThrow(() -> (int) Math.round(data.getDouble("limit")), "The maximum number of returned results ('limit') must be a number.")
                );
            ((FindRedirect) command).applyData(data);

        } else if (element.get("type").equals("aggregate")) {
            Document data = (Document) element.get("data");

            // getList throws when a pipeline element is not a Document, which getOrThrow turns
            // into the pipeline message.
            command = new ShellQueryInfo(
                    (String) data.get("database"),
                    (String) data.get("collection"),
                    (List) getOrThrow(() -> data.getList("pipeline", Document.class),
                            "Each element of the 'pipeline' array must be an object."),
                    (Document) getOrThrow(() -> (Document) data.get("options"), "Aggregate options argument must be an object."));
        }

        return command;
    }

}
