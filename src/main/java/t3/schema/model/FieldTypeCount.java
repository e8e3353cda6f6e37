package t3.schema.model;

import t3.utils.document.FieldType;

/**
 * One type seen at a field, with how many values of the field had it.
 */
public class FieldTypeCount {

    private final FieldType fieldType;
    private final Field owner;
    /**
     * The number of the owner's values that had this type; only add raises it.
     */
    long count;

    FieldTypeCount(FieldType fieldType, Field owner) {
        this.fieldType = fieldType;
        this.owner = owner;
    }

    public FieldType fieldType() {
        return fieldType;
    }

    public long count() {
        return count;
    }

    /** Share of the field's values that have this type, from 0 to 1. */
    public double frequency() {
        // Zero before any value. For example, 3 strings among 4 values give 0.75.
        return owner.count() == 0 ? 0 : (double) count / owner.count();
    }

    void add(Object value) {
        count++;
    }
}
