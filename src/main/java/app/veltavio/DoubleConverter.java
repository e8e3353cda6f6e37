/*
 * Converts values for a double target. Integers, longs and decimals widen to double, dates give
 * epoch milliseconds, booleans give 1 or 0, and strings are parsed with Double.parseDouble.
 */
package app.veltavio;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Date;

class DoubleConverter extends ValueConverter {

	@Override
	public Object fromDate(Date date) {
		return date != null ? date.getTime() : 0L;
	}

	@Override
	public Object fromInteger(Integer value) {
		return value.doubleValue();
	}

	@Override
	public Object fromLong(Long value) {
		return value.doubleValue();
	}

	@Override
	public Object fromBoolean(Boolean value) {
		// A null Boolean counts as false and gives 0.
		return value != null && value ? 1 : 0;
	}

	@Override
	public Object fromDouble(Double value) {
		return value;
	}

	@Override
	public Object fromString(String value) {
		if (Strings.isNullOrEmpty(value)) {
			// Null or empty text gives 0. Text that does not parse, such as "abc", falls back to
			// the base conversion.
			return 0;
		}
		try {
			return Double.parseDouble(value);
		} catch (Exception ex) {
			return super.fromString(value);
		}
	}

	@Override
	public Object fromDecimal(BigDecimal value) {
		return value.doubleValue();
	}

}
