package t3.schema.model;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import t3.utils.document.FieldType;

/**
 * All numeric values of a field as one type, keeping the count of each numeric kind. It reports
 * the kind when only one was seen, and NUMBER when several were.
 */
public class NumericGroup extends FieldTypeCount {

    private final Map<FieldType, FieldTypeCount> kinds = new EnumMap<>(FieldType.class);
    /**
     * Kept here because the owner in FieldTypeCount is private; each kind counts against the same
     * field.
     */
    private final Field owner;

    NumericGroup(Field owner) {
        super(FieldType.NUMBER, owner);
        this.owner = owner;
    }

    public Collection<FieldTypeCount> numericTypes() {
        return kinds.values();
    }

    @Override
    public FieldType fieldType() {
        // When one kind was seen, returns that kind, for example NUMBER_INT. When ints and longs
        // are mixed, returns NUMBER.
        return kinds.size() == 1 ? kinds.keySet().iterator().next() : FieldType.NUMBER;
    }

    void add(FieldType kind, Object value) {
        // The group counts every numeric value and each kind counts its own, so the kinds add up
        // to the group.
        super.add(value);
        kinds.computeIfAbsent(kind, k -> new FieldTypeCount(k, owner)).add(value);
    }
}
