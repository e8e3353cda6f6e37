package app.veltavio;

import t3.utils.document.FieldType;
import t3.veltavio.column.ColumnSpec;
import t3.veltavio.column.ValueRecord;
import t3.veltavio.column.ValueSource;

/**
 * How one SQL column becomes one field of the migrated documents: the column, the field name
 * and its target type.
 */
public final class ValueOwner {

    final ColumnSpec field;
    private final String fieldName;
    private final ValueConverter converter;

    public ValueOwner(ColumnSpec field, String fieldName, FieldType targetType) {
        this.field = field;
        this.fieldName = fieldName;
        // One converter per column, chosen here and reused for every row.
        this.converter = ValueConverter.forType(targetType);
    }

    public ColumnSpec getColumn() {
        return field;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The field value for the column's value in the current row; SQL NULL gives null. */
    public Object convert(ValueRecord value) {
        // NULL is checked first, so no adapter is built for it.
        if (value.isNull()) {
            return null;
        }
        ValueAdapter adapter = new ValueAdapter(this, converter, value);
        // The column's SQL type decides how the value is read.
        return ValueSource.read(adapter, field.getType());
    }
}
