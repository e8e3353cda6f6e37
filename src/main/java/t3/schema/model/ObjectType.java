package t3.schema.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.Document;

import t3.utils.document.FieldType;

/**
 * The object type of a field: the fields seen in its embedded documents (or, at the root, in the
 * analysed documents).
 */
public class ObjectType extends FieldTypeCount {

    private final Map<String, Field> fields = new LinkedHashMap<>();

    ObjectType(Field owner) {
        super(FieldType.OBJECT, owner);
    }

    public Collection<Field> fields() {
        return fields.values();
    }

    @Override
    void add(Object value) {
        super.add(value);
        for (Map.Entry<String, Object> entry : ((Document) value).entrySet()) {
            // Fields keep the order they were first seen. A key missing from a document adds
            // nothing, so its field's count stays below the object's count.
            fields.computeIfAbsent(entry.getKey(), name -> new Field(name, this)).add(entry.getValue());
        }
    }
}
