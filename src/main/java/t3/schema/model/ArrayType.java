package t3.schema.model;

import java.util.List;

import t3.utils.document.FieldType;

/**
 * The array type of a field: the types of its elements and the average array length.
 */
public class ArrayType extends FieldTypeCount {

    private final Field elementField;
    private long totalLength;

    ArrayType(Field owner) {
        super(FieldType.ARRAY, owner);
        // One shared field, named "[]", receives every element of every array, so element types
        // are summed over all arrays.
        elementField = new Field("[]", this);
    }

    public Field elementField() {
        // Null while no element has been seen, for example when every array was empty.
        return elementField.count() == 0 ? null : elementField;
    }

    public double avgLength() {
        // For example, arrays of lengths 2 and 4 give 6 / 2 = 3.0.
        return count == 0 ? 0 : (double) totalLength / count;
    }

    @Override
    void add(Object value) {
        super.add(value);
        List<?> elements = (List<?>) value;
        totalLength += elements.size();
        for (Object element : elements) {
            elementField.add(element);
        }
    }
}
