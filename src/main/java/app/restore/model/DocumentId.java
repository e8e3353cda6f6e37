package app.restore.model;

import java.util.Objects;

import org.bson.Document;

import t3.utils.conversion.ConversionException;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;
import app.utils.hex.MongoConverter;

/**
 * Represents a MongoDB document identifier as defined by the {@code _id} field.
 * <p>
 * The {@code _id} may be of any type supported by MongoDB, such as
 * {@link org.bson.types.ObjectId}, {@link String}, UUID, or numeric values.
 * This class provides a consistent identity wrapper and is suitable for use
 * as a map key.
 */
public class DocumentId {

    public static final MongoConverter MONGO_CONVERTER = new MongoConverter();
    private final Object id;

    private DocumentId(Object id) {
        this.id = id;
    }

    /**
     * Creates a {@code DocumentId} directly from an existing id object.
     *
     * @param id the value of the {@code _id} field
     * @return identifier holding the given id, never {@code null}
     */
    public static DocumentId of(Object id) {
        return new DocumentId(id);
    }

    public Object getId() {
        return id;
    }

    /**
     * Equality and hash compare only id.toString(), so values with equal text but different types,
     * such as 1 and "1", count as the same id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null id throws NullPointerException here and in hashCode.
        if (o == null) {
            return false;
        }
        // Objects of another class are equal when their toString matches this toString.
        if (getClass() != o.getClass()) {
            if (toString().equals(o.toString())) {
                return true;
            }
            return false;
        }
        DocumentId that = (DocumentId) o;
        return Objects.equals(id.toString(), that.id.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(id.toString());
    }

    /**
     * Creates a {@code DocumentId} from the value held by the node
     * of the provided attribute.
     *
     * @param change attribute holding the identifier value
     * @return identifier instance
     */
    public static DocumentId fromChange(DocumentAttribute change) {
        return new DocumentId(change.getNode().getValue());
    }

    public static DocumentId fromDocument(Document doc) {
        return new DocumentId(doc.get("_id"));
    }

    /**
     * Message nodes are converted to Mongo values; any other node keeps its raw value.
     */
    public static DocumentId parse(String text) {
        try {
            DocumentNode node = MongoConverter.parseNode(text, true);
            if (node instanceof MessageNode) {
                return new DocumentId(node.accept(MONGO_CONVERTER));
            }
            else {
                return new DocumentId(node.getValue());
            }
        }
        catch (ConversionException e) {
            throw new RuntimeException(e);
        }
    }

    public String toJsonString() {
        return MongoConverter.toJson(id);
    }

}
