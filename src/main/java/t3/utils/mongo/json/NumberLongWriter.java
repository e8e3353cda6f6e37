package t3.utils.mongo.json;

import app.utils.IncompatibleMessages;

/**
 * Writes a value as NumberLong(value) using its toString, with no escaping.
 */
class NumberLongWriter extends ValueWriter {

    @Override
    public void write(Object value, StringBuilder buf, IncompatibleMessages fieldMode) {
        append(buf, "NumberLong(");
        // Append value without stripping any unicode or control characters
        // as this should always be a number.
        append(buf, value.toString());
        append(buf, ")");
    }

}
