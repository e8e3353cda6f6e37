/*
 * Converts values for a decimal target. Integers, longs, decimals and parsable strings become
 * Decimal128, and doubles go through Decimal128FromDouble. Dates become epoch milliseconds, and
 * booleans become 1 or 0.
 */
package app.veltavio;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Date;

import org.bson.types.Decimal128;

import app.utils.Decimal128FromDouble;

class Decimal128Converter extends ValueConverter {

	@Override
	public Object fromDate(Date value) {
		return value != null ? value.getTime() : 0L;
	}

	@Override
	public Object fromInteger(Integer value) {
		return new Decimal128(value);
	}

	@Override
	public Object fromLong(Long value) {
		return new Decimal128(value);
	}

	@Override
	public Object fromBoolean(Boolean value) {
		// A null Boolean counts as false and gives 0.
		return value != null && value ? 1 : 0;
	}

	@Override
	public Object fromDouble(Double value) {
		return new Decimal128FromDouble(value).getValue();
	}

	@Override
	public Object fromString(String value) {
		if (Strings.isNullOrEmpty(value)) {
			// Null or empty text gives 0. For example, "1.5" gives Decimal128 1.5, while "abc"
			// fails to parse and goes to the base conversion.
			return 0;
		}
		try {
			return new Decimal128(new BigDecimal(value));
		} catch (Exception ex) {
			return super.fromString(value);
		}
	}

	@Override
	public Object fromDecimal(BigDecimal value) {
		return new Decimal128(value);
	}

}
