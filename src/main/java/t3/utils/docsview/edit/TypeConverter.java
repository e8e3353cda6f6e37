package t3.utils.docsview.edit;

import java.math.BigDecimal;
import java.util.Date;

import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

import app.utils.DocsOptions;
import t3.utils.document.FieldType;

/**
 * Converts a value from one type to another where that makes sense (3 to "3", "12" to 12, a date
 * to its time), and gives the value a new field of a type starts with.
 */
public class TypeConverter {

	private final DocsOptions options;

	public TypeConverter(DocsOptions options) {
		this.options = options;
	}

	/** The value as the target type; null when it cannot be converted. */
	public Object resolve(FieldType from, Object value, FieldType to) {
		// The same type returns the value untouched, with no check.
		if (from == to) {
			return value;
		}
		if (value == null) {
			return null;
		}
		// Any parse or cast failure, such as "abc" to NUMBER_INT, ends in null, so callers fall
		// back to defaultFor.
		try {
			switch (to) {
			case STRING:
			case CODE:
			case SYMBOL:
				// Dates get their text from options.tooltip. Anything else uses String.valueOf, so
				// 3 gives "3".
				return value instanceof Date ? options.tooltip(value) : String.valueOf(value);
			case NUMBER:
				return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(String.valueOf(value).trim());
			case NUMBER_INT:
				// intValue truncates and narrows: 3.9 gives 3, and a long outside the int range
				// wraps.
				return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value).trim());
			case NUMBER_LONG:
				if (value instanceof Date) {
					return ((Date) value).getTime();
				}
				return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
			case NUMBER_DECIMAL:
				// Goes through the string form, so a Double 0.1 becomes exactly 0.1, not its
				// binary expansion.
				return new Decimal128(new BigDecimal(String.valueOf(value).trim()));
			case BOOLEAN:
				if (value instanceof Number) {
					// Any non-zero number is true: 2 and -0.5 give true, and 0 gives false.
					return ((Number) value).doubleValue() != 0;
				}
				String text = String.valueOf(value).trim();
				// Only "true" or "false", in any case, convert. "yes" or "1" as text give null.
				return "true".equalsIgnoreCase(text) ? Boolean.TRUE : "false".equalsIgnoreCase(text) ? Boolean.FALSE : null;
			case DATE:
				if (value instanceof Number) {
					return new Date(((Number) value).longValue());
				}
				// Numbers are read as milliseconds since the epoch. Strings are not parsed as
				// dates.
				return value instanceof ObjectId ? ((ObjectId) value).getDate() : null;
			case OBJECT_ID:
				return ObjectId.isValid(String.valueOf(value)) ? new ObjectId(String.valueOf(value)) : null;
			case NULL:
				return null;
			default:
				return null;
			}
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The value a new field of the type starts with. */
	public Object defaultFor(FieldType type) {
		return options.defaultValue(type);
	}
}
